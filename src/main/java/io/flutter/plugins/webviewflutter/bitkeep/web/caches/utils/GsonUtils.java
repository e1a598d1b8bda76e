/*
 * Serializes objects to JSON with one shared Gson.
 */
package io.flutter.plugins.webviewflutter.bitkeep.web.caches.utils;

import com.google.gson.Gson;

public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
