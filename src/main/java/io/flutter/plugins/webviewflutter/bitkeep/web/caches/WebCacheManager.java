/*
 * Keeps offline web resources: init parses a JSON array of URLs and queues cacheAll on a single
 * background thread, which resolves each URL against the baseUrl from initBasicInfo, downloads the
 * ones not in SaveCacheUtils' disk cache and stores them under an MD5 key. When the whole list has
 * been tried, ready turns true and Dart is told through BitKeeApiImpl. restart replays the last
 * list; stopOffline only clears ready.
 */
package io.flutter.plugins.webviewflutter.bitkeep.web.caches;

import com.jakewharton.disklrucache.DiskLruCache;

import io.flutter.plugins.webviewflutter.bitkeep.BitKeeApiImpl;
import io.flutter.plugins.webviewflutter.bitkeep.SaveCacheUtils;
import io.flutter.plugins.webviewflutter.bitkeep.web.caches.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offline resources: downloads the resource list into SaveCacheUtils' disk cache off the main
 * thread, then counts as ready and tells Dart.
 */
public class WebCacheManager {
    private static volatile WebCacheManager instance;
    /**
     * Written by setInterceptWebView.
     */
    private static volatile boolean interceptWebView = false;

    /**
     * One thread, so lists queued by init and restart are cached one after another, in order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private JSONObject basicInfo;
    /**
     * The last list given to init, kept for restart.
     */
    private String lastResources;
    /**
     * volatile because cacheAll sets it on the executor thread while isReady is read from other
     * threads.
     */
    private volatile boolean ready = false;

    private WebCacheManager() {
    }

    public static WebCacheManager getInstance() {
        if (instance == null) {
            synchronized (WebCacheManager.class) {
                if (instance == null) {
                    instance = new WebCacheManager();
                }
            }
        }
        return instance;
    }

    public static void setInterceptWebView(boolean isIntercept) {
        interceptWebView = isIntercept;
    }

    /**
     * Its baseUrl resolves the relative entries of the resource list.
     */
    public void initBasicInfo(String json) throws JSONException {
        // Replaces the previous info; it affects only URLs resolved after this call.
        basicInfo = new JSONObject(json);
    }

    /**
     * json is a JSON array of resource URLs; a bad array throws here, on the caller's thread.
     */
    public void init(String json) throws JSONException {
        // Parsed on the caller's thread, so a bad list throws before anything is queued or stored.
        JSONArray urls = new JSONArray(json);
        lastResources = json;
        executor.execute(() -> cacheAll(urls));
    }

    public boolean isReady() {
        return ready;
    }

    public void stopOffline() {
        // Only clears the flag: a cacheAll still queued or running sets it true again when it
        // ends.
        ready = false;
    }

    public void restart() throws JSONException {
        // Does nothing until init has succeeded once.
        if (lastResources != null) {
            init(lastResources);
        }
    }

    private void cacheAll(JSONArray urls) {
        // Each URL is handled alone; a failure is logged and the loop moves on to the next.
        for (int i = 0; i < urls.length(); i++) {
            // optString turns a non-string entry into its text form, and a missing one into "".
            String url = urls.optString(i);
            try {
                url = resolve(url);
                String key = cacheKey(url);
                // A snapshot means the key is already cached; it is closed at once to release it,
                // and nothing is downloaded.
                DiskLruCache.Snapshot snapshot = SaveCacheUtils.getInstance().getSnapshot(key);
                if (snapshot != null) {
                    snapshot.close();
                    continue;
                }
                InputStream stream = SaveCacheUtils.getInstance().downloadFile(url);
                // A null stream is reported to Dart and nothing is cached for that URL.
                if (stream == null) {
                    BitKeeApiImpl.consoleLog("offline resource not fetched: " + url);
                    continue;
                }
                SaveCacheUtils.getInstance().writeToCache(key, stream);
                BitKeeApiImpl.consoleLog("offline resource cached: " + url);
            } catch (Exception e) {
                LogUtils.e(e);
                BitKeeApiImpl.consoleLog("offline resource not fetched: " + url);
            }
        }
        // Set after every entry has been tried, even if some failed, so ready does not mean every
        // resource was cached.
        ready = true;
        BitKeeApiImpl.onOfflineStatusOpen();
    }

    private String resolve(String url) throws Exception {
        String baseUrl = basicInfo != null ? basicInfo.optString("baseUrl", "") : "";
        // "http" also matches "https"; without a baseUrl, relative entries are used as given.
        if (url.startsWith("http") || baseUrl.isEmpty()) {
            return url;
        }
        // Standard URL resolution: a base ending ".../app/" with the entry "js/x.js" gives
        // ".../app/js/x.js".
        return new URL(new URL(baseUrl), url).toString();
    }

    /**
     * DiskLruCache keys are limited to [a-z0-9_-]{1,64}: the MD5 of the URL in hex.
     */
    private static String cacheKey(String url) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
        // %032x keeps leading zeros, so each key is exactly 32 lowercase hex characters.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
