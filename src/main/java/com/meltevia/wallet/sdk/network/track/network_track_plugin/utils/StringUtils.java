/*
 * Blank checks for text.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

public class StringUtils {
    public static boolean isBlank(String text) {
        // null, "" and whitespace-only text all count as blank.
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
