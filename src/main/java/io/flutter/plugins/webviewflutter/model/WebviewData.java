package io.flutter.plugins.webviewflutter.model;

import io.flutter.plugins.webviewflutter.bitkeep.web.caches.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page's host and the other-host request URLs collected on it.
 */
public class WebviewData {
    public String host_url;
    public List<String> target_urls = new ArrayList<>();

    /**
     * The JSON text that Dart gets in onInterceptUrl.
     */
    @Override
    public String toString() {
        synchronized (target_urls) {
            return GsonUtils.toJson(this);
        }
    }
}
