package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;

public class NetworkUtils {
    /**
     * True when an HTTP proxy is set: in the proxy system properties or as the connectivity
     * manager's default proxy.
     */
    public static boolean isHasProxy(Context context) {
        if (StringUtils.isNotBlank(System.getProperty("http.proxyHost"))) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ProxyInfo proxy = manager != null ? manager.getDefaultProxy() : null;
        return proxy != null && StringUtils.isNotBlank(proxy.getHost());
    }
}
