/*
 * Shared constants for HTTP calls.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import okhttp3.MediaType;

public class Constants {
    public static class Http {
        /**
         * Parsed once, when the class is first loaded.
         */
        public static final MediaType MEDIA_TYPE_PLAIN = MediaType.get("text/plain; charset=utf-8");
    }
}
