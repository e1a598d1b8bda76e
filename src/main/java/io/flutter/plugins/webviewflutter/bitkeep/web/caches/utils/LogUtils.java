/*
 * Logs exceptions under the WebCache tag.
 */
package io.flutter.plugins.webviewflutter.bitkeep.web.caches.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "WebCache";

    public static void e(Exception e) {
        // valueOf turns a null message into "null", and the stack trace is logged with it.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
