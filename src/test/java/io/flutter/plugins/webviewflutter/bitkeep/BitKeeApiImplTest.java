/*
 * Robolectric tests of the web-view bridge on ExampleHost's second channel and of its helpers.
 * They cover URL collection in InterceptUtils, offline resource caching, the injection switches,
 * events sent to Dart and the SaveCacheUtils disk cache. A local HttpServer answers "body of
 * <uri>" for any path, and a 404 with no body for paths containing "missing", so both successful
 * and failed downloads can be driven. Asynchronous work is advanced with ExampleHost.pump or idle
 * before the calls toward Dart are read back through host.dartArguments.
 */
package io.flutter.plugins.webviewflutter.bitkeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.WebResourceRequest;

import com.jakewharton.disklrucache.DiskLruCache;
import com.meltevia.example.ExampleHost;
import com.sun.net.httpserver.HttpServer;

import io.flutter.plugins.webviewflutter.BKAndroidUserScriptManager;
import io.flutter.plugins.webviewflutter.model.WebviewData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BitKeeApiImplTest {
    private final ExampleHost host = new ExampleHost();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            byte[] body = ("body of " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells com.sun's HttpServer that no body follows, which suits the 404;
            // 0 would instead mean a chunked body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Ends with a slash so the offline tests can build absolute URLs by simple concatenation.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Object call(String method, Object arguments) {
        return host.reply(ExampleHost.CHANNELS[1], method, arguments);
    }

    private static WebResourceRequest request(String url) {
        return new ExampleHost.Request(url, new HashMap<>());
    }

    @Test
    public void openCollectRecordsOtherHostsBlocksListedAndUploadsLater() throws Exception {
        WebviewData page = new WebviewData();
        page.host_url = "dapp.example";
        // Before openCollect, another host's request is neither blocked nor recorded.
        assertFalse(InterceptUtils.interceptUrl(page, request("https://other.example/a")));
        assertTrue(page.target_urls.isEmpty());

        Map<String, Object> arguments = new HashMap<>();
        arguments.put("data", Collections.singletonList("https://ads.example/t.js"));
        // Once collection is open, the page's own host is ignored. The other host is recorded once
        // although it is requested twice, and the listed URL is both blocked and recorded, giving
        // 2 entries.
        assertEquals(true, call("openCollect", arguments));
        assertFalse(InterceptUtils.interceptUrl(page, request("https://dapp.example/api")));
        assertFalse(InterceptUtils.interceptUrl(page, request("https://other.example/a")));
        assertFalse(InterceptUtils.interceptUrl(page, request("https://other.example/a")));
        assertTrue(InterceptUtils.interceptUrl(page, request("https://ads.example/t.js")));
        assertEquals(2, page.target_urls.size());

        InterceptUtils.uploadData(page, null);
        // After 3000 ms of pumped time nothing has reached Dart, and after 5500 ms one call has.
        // The upload is therefore delayed by an amount between those two.
        ExampleHost.pump(3000);
        assertTrue(host.dartArguments("onInterceptUrl").isEmpty());
        ExampleHost.pump(2500);
        assertEquals(1, host.dartArguments("onInterceptUrl").size());
        // The URLs arrive in request order, and the page's list is emptied once they are sent.
        assertTrue(host.dartArguments("onInterceptUrl").get(0).contains("\"target_urls\":[\"https://other.example/a\",\"https://ads.example/t.js\"]"));
        assertTrue(page.target_urls.isEmpty());
    }

    @Test
    public void offlineResourcesAreCachedThenReadyStoppedAndRestarted() throws Exception {
        assertEquals(true, call("initOfflineBasicInfo", "{\"baseUrl\":\"" + base + "\"}"));
        // The first entry is absolute and the other two are relative names. The logs show relative
        // names resolved against baseUrl, for example base + "style.css".
        assertEquals(true, call("offlineInit", "[\"" + base + "app.js\",\"style.css\",\"missing.png\"]"));
        // Polls for up to 100 × 50 ms, about 5 s of pumped time, until the ready event reaches
        // Dart.
        for (int i = 0; i < 100 && host.dartArguments("onOfflineStatusOpen").isEmpty(); i++) {
            ExampleHost.pump(50);
        }
        assertEquals(true, call("getOfflineReadyStatus", null));
        assertEquals("[true]", host.dartArguments("onOfflineStatusOpen").toString());
        List<String> logs = host.dartArguments("consoleLog");
        // One console line per resource: app.js and style.css are logged as cached, and the 404
        // path as not fetched.
        assertEquals(3, logs.size());
        assertTrue(logs.contains("offline resource cached: " + base + "style.css"));
        assertTrue(logs.contains("offline resource not fetched: " + base + "missing.png"));

        assertEquals(true, call("stopOffline", null));
        assertEquals(false, call("getOfflineReadyStatus", null));
        assertEquals(true, call("restart", null));
        for (int i = 0; i < 100 && host.dartArguments("onOfflineStatusOpen").size() < 2; i++) {
            ExampleHost.pump(50);
        }
        assertEquals(true, call("getOfflineReadyStatus", null));
        // Restart raises the ready event again but adds only one more console line, making 4 in
        // total.
        assertEquals(4, host.dartArguments("consoleLog").size());

        // The argument's type matters: Integer 1 is accepted, the String "1" is refused, and empty
        // or null offlineInit lists give false.
        assertEquals(true, call("setupInterceptWebView", 1));
        assertEquals(false, call("setupInterceptWebView", "1"));
        assertEquals(false, call("offlineInit", ""));
        assertEquals(false, call("offlineInit", null));
    }

    @Test
    public void injectionSwitchesAnswerAsWritten() {
        // The state takes the Integer 1 or 0 and sets the public syncInjectCorejs field directly.
        // A String gives false, setInjectJSState gives false, and an unknown method on this
        // channel gives true.
        assertEquals(true, call("setSyncInjectCoreJSState", 1));
        assertTrue(BKAndroidUserScriptManager.getInstance().syncInjectCorejs);
        assertEquals(true, call("syncWalletAccount", "window.__melteviaAccount = 1"));
        assertEquals(false, call("setSyncInjectCoreJSState", "1"));
        assertEquals(true, call("setSyncInjectCoreJSState", 0));
        assertFalse(BKAndroidUserScriptManager.getInstance().syncInjectCorejs);
        assertTrue(call("isSupportWebviewSyncInject", null) instanceof Boolean);
        assertEquals(false, call("setInjectJSState", 1));
        assertEquals(true, call("somethingElse", null));
    }

    @Test
    public void eventsReachDartAndInjectIsSentOncePerKey() {
        // The second call with the same host and page is dropped, so only period=5 reaches Dart. A
        // reportEvent with an empty id is not sent, and the null third argument does not appear in
        // the JSON.
        BitKeeApiImpl.sendOnInjectJSEvent("once.example", "page", 5L);
        BitKeeApiImpl.sendOnInjectJSEvent("once.example", "page", 6L);
        BitKeeApiImpl.onCloseWindow();
        BitKeeApiImpl.reportEvent("b1", "name", null);
        BitKeeApiImpl.reportEvent("", "name", null);
        // Events are posted to the main looper, so it must run before the Dart calls can be read.
        ExampleHost.idle();
        assertEquals(1, host.dartArguments("onInjectJS").size());
        assertTrue(host.dartArguments("onInjectJS").get(0).contains("period=5"));
        assertEquals(1, host.dartArguments("onCloseWindow").size());
        assertEquals("[{\"eventId\":\"b1\",\"eventName\":\"name\"}]", host.dartArguments("reportEvent").toString());
    }

    @Test
    public void diskCacheDownloadsWritesReadsReleasesAFailedWriteAndClears() throws Exception {
        SaveCacheUtils cache = SaveCacheUtils.getInstance();
        // A 404 download gives null, while a found path gives a stream whose bytes writeToCache
        // stores under the key.
        assertNull(cache.downloadFile(base + "missing"));
        InputStream download = cache.downloadFile(base + "file");
        cache.writeToCache("file", download);
        cache.writeToCache("other", new ByteArrayInputStream(new byte[]{1}));
        try (DiskLruCache.Snapshot snapshot = cache.getSnapshot("file")) {
            // Entry index 0 holds the served body, "body of /file".
            assertEquals("body of /file", snapshot.getString(0));
        }
        assertNull(cache.getSnapshot("absent"));
        // A stream that fails on its first read makes writeToCache throw, and afterwards the same
        // key can be written again.
        InputStream dropped = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        try {
            cache.writeToCache("dropped", dropped);
            fail("the read error reaches the caller");
        } catch (IOException expected) {
            // the entry is aborted, so the key can be written again
        }
        cache.writeToCache("dropped", new ByteArrayInputStream(new byte[]{2}));
        assertNotNull(cache.getSnapshot("dropped"));
        java.io.File directory = cache.getDiskLruCache().getDirectory();
        cache.clearCache();
        // clearCache empties the cache directory, and init must run again before the next write.
        assertEquals(0, directory.list().length);
        assertNull(cache.getSnapshot("file"));
        cache.init(RuntimeEnvironment.getApplication());
        cache.writeToCache("file", new ByteArrayInputStream(new byte[]{1}));
        assertNotNull(cache.getSnapshot("file"));
        java.lang.reflect.Field instance = SaveCacheUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Resets the private singleton so that later tests build a fresh cache over the cleared
        // directory.
        instance.set(null, null);
    }
}
