/*
 * Holds one shared disk cache and HTTP client for storing downloaded web resources. init builds an
 * OkHttp client with 10-second connect and read timeouts and opens a DiskLruCache under the app
 * cache directory; after the first call it does nothing until clearCache resets it. The other
 * methods read entries, copy a stream into an entry, or fetch a URL. Until the cache is open,
 * getSnapshot returns null and writeToCache does nothing.
 */
package io.flutter.plugins.webviewflutter.bitkeep;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SaveCacheUtils {

    /**
     * volatile so the lazily created instance is seen fully built by other threads.
     */
    private static volatile SaveCacheUtils instance = null;

    private boolean isInit = false;

    private DiskLruCache diskLruCache;

    private OkHttpClient httpClient;

    private SaveCacheUtils() {

    }

    public static SaveCacheUtils getInstance() {
        if (instance == null) {
            synchronized (SaveCacheUtils.class) {
                if (instance == null) {
                    instance = new SaveCacheUtils();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        if (isInit) {
            return;
        }
        // Set before opening, so if the open fails, later init calls still return early and the
        // cache stays null.
        isInit = true;

        // 初始化HTTP客户端
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        try {
            File cacheDir = new File(context.getCacheDir(), "webview_cache");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // App version 1 and one value per entry, so every entry uses index 0; 1024 * 1024 *
            // 1200 = 1,258,291,200 bytes.
            diskLruCache = DiskLruCache.open(cacheDir, 1, 1, 1024 * 1024 * 1200); // 1200MB
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public DiskLruCache getDiskLruCache() {
        return this.diskLruCache;
    }

    /**
     * Copies in 1024-byte chunks and then closes both streams, so the caller must not use either
     * afterward.
     */
    public void saveToCache(OutputStream os, InputStream is) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        os.close();
        is.close();
    }

    public void clearCache() {
        try {
            if (diskLruCache != null) {
                // delete() closes the cache and removes its files; the next init opens a new one.
                diskLruCache.delete();
                diskLruCache = null;
                // Resetting the flag lets the next init open the cache and build the HTTP client
                // again.
                isInit = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public DiskLruCache.Snapshot getSnapshot(String key) throws IOException {
        if (diskLruCache == null) return null;
        // Returns null when no entry exists for the key; a returned snapshot holds open streams
        // the caller closes.
        return diskLruCache.get(key);
    }

    public void writeToCache(String key, InputStream remoteStream) throws IOException {
        if (diskLruCache == null) return;

        // edit returns null while another edit on the same key is open; nothing is written then,
        // and no error is raised.
        DiskLruCache.Editor editor = diskLruCache.edit(key);
        if (editor != null) {
            OutputStream os = editor.newOutputStream(/*index=*/0);
            try {
                saveToCache(os, remoteStream);
            } catch (IOException e) {
                // A failed copy releases the key and both streams.
                editor.abort();
                os.close();
                remoteStream.close();
                throw e;
            }
            // Committing makes the written value visible to later getSnapshot calls.
            editor.commit();
        }
    }

    public InputStream downloadFile(String url) {
        try {
            Request request = new Request.Builder().url(url).build();
            // execute blocks the calling thread for up to the timeouts, so this must not run on
            // the main thread.
            Response response = httpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                // The caller owns the returned stream; closing it releases the response.
                return response.body().byteStream();
            }
            // A non-2xx response is closed and reported as null, the same as a thrown error.
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
