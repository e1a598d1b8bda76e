package com.meltevia.wallet.sdk.network.track.network_track_plugin.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One serial executor, so write, report and clean tasks run in the order they were queued.
 */
public class ThreadPoolManager {
    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    public static void executeSerialTask(Runnable task) {
        SERIAL_EXECUTOR.execute(task);
    }
}
