package com.meltevia.wallet.sdk.network.track.network_track_plugin.lifecycle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;

/**
 * Process-wide observer: when the app goes to the background, the unsent logs are reported.
 */
public class AppLifecycleObserver implements DefaultLifecycleObserver {
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        NetworkTrackManager.getInstance().submitReportLogTask(null);
    }
}
