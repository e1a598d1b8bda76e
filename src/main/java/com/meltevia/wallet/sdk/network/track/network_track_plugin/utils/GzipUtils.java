/*
 * Compresses text to gzip and returns it as Base64.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import android.util.Base64;

import com.elvishew.xlog.XLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {
    /**
     * Gzip of the UTF-8 text as Base64 without line breaks; "" on failure.
     */
    public static String compress(String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the gzip stream writes its trailer, so toByteArray must come after this
            // block, or the data would be cut short.
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            XLog.e(e);
        }
        return "";
    }
}
