/*
 * Blank check for text: null, "" and whitespace-only text count as blank.
 */
package io.flutter.plugins.webviewflutter.bitkeep.web.caches.utils;

public class StringUtils {
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
