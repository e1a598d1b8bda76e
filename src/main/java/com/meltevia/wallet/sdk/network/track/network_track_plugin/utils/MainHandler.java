/*
 * Singleton that posts runnables to the main looper and forwards log text to NetworkTrackManager.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import android.os.Handler;
import android.os.Looper;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;

/**
 * Posts to the main looper, where Flutter channel calls must run.
 */
public class MainHandler {
    /**
     * volatile so that the double-checked locking publishes a fully built instance.
     */
    private static volatile MainHandler instance;
    /**
     * Bound to the main looper when the singleton is created.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MainHandler() {
    }

    public static MainHandler getInstance() {
        if (instance == null) {
            synchronized (MainHandler.class) {
                if (instance == null) {
                    instance = new MainHandler();
                }
            }
        }
        return instance;
    }

    public void post(Runnable runnable) {
        // Queued to run later on the main thread, in posting order; it never runs inline.
        handler.post(runnable);
    }

    /**
     * Hands the text to Dart's printLog.
     */
    public void printLog(String content) {
        NetworkTrackManager.getInstance().printLog(content);
    }
}
