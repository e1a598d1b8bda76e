/*
 * Robolectric tests drive the network-tracking plugin through ExampleHost's first channel. A local
 * HttpServer stands in for the report URL and records each request body and its x-app header. Each
 * test calls init with a JSON config that points at that server, then adds rows either through
 * writeLogs or straight through the DAO. It then starts a report or clean task and checks the
 * posted bodies, the rows left in the database and the calls made toward Dart. Plugin tasks and
 * every DB check run on ThreadPoolManager's serial executor, so waiting on a task queued there
 * means all earlier queued work has finished.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.Base64;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.meltevia.example.ExampleHost;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.AppDatabase;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.Logs;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.dao.LogsDao;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.thread.ThreadPoolManager;
import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class NetworkTrackPluginTest {
    /**
     * Sixteen ASCII characters give a 16-byte AES key. The same string goes into the encryptKey
     * config and into the test's own decryption.
     */
    private static final String KEY = "0123456789abcdef";
    private final ExampleHost host = new ExampleHost();
    /**
     * The server handler runs on the HttpServer's thread and the asserts run on the test thread,
     * so both lists are synchronized. Index order is arrival order, so bodies.get(0) is the first
     * post.
     */
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    private final List<String> appHeaders = Collections.synchronizedList(new ArrayList<>());
    /**
     * Echoed back as {"code":...} in every reply. It is volatile because the test thread sets it
     * and the server thread reads it. With this default the tests expect posted rows to be marked
     * and cleaned; rejectedReportLeavesRowsUnreported sets another value first.
     */
    private volatile String code = "00000";
    private HttpServer server;
    private LogsDao dao;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, and init reads it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // getFirst gives null when the request has no x-app header, which is what
            // missingHeadersSendNothingAndAskDart relies on.
            appHeaders.add(exchange.getRequestHeaders().getFirst("x-app"));
            byte[] reply = ("{\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        host.start();
        // AppDatabase is taken as a single instance, so this DAO and the plugin's tasks see the
        // same tables.
        dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).logsDao();
        // Clearing runs on the serial executor so it cannot interleave with work the plugin
        // already queued. Rows from an earlier test would otherwise show up in counts.
        serial(() -> {
            AppDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables();
            return null;
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
        // queryProxyStatusFollowsTheProxySetting sets this system property. Clearing it keeps
        // later tests in the same JVM from seeing a proxy.
        System.clearProperty("http.proxyHost");
    }

    private Object call(String method, Object arguments) {
        return host.reply(ExampleHost.CHANNELS[0], method, arguments);
    }

    private void init(String extra, boolean headers) {
        String config = "{\"reportUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/report\""
                + (headers ? ",\"headers\":{\"x-app\":\"test\"}" : "") + extra + "}";
        assertEquals(true, call("init", config));
    }

    private void write(String... items) throws Exception {
        // Gson turns the varargs into a JSON array of strings, so each item reaches the plugin as
        // one string element. The serial wait then covers the write the plugin queued.
        call("writeLogs", new com.google.gson.Gson().toJson(items));
        serial(() -> null);
    }

    /** Runs on the serial executor after every queued task, then lets the main looper run. */
    private <T> T serial(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        ThreadPoolManager.executeSerialTask(task);
        T value = task.get(60, TimeUnit.SECONDS);
        ExampleHost.idle();
        return value;
    }

    private void report(Object types) throws Exception {
        // types is passed as given: null, or a list of data types to report.
        call("startReportTask", types);
        // Waiting twice, each time followed by a looper idle, also drains serial work that gets
        // queued while the first wait runs or that the released main-looper work adds.
        serial(() -> null);
        serial(() -> null);
    }

    private List<Logs> unreported() throws Exception {
        // Reads only rows not yet marked as reported, through the same serial executor the plugin
        // writes on.
        return serial(() -> dao.queryNotReportData(100, new Date(0)));
    }

    private int rowCount() throws Exception {
        return serial(() -> {
            // Counts every row whatever its reported flag, unlike unreported(). The cursor is
            // closed by try-with-resources.
            try (Cursor cursor = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).query("SELECT COUNT(*) FROM logs", null)) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        });
    }

    private Logs row(int dataType, int reported, int daysAgo) {
        // The L suffix keeps the multiplication in long; in int it would overflow past 24 days.
        // For example, daysAgo 10 dates the row 864,000,000 ms before now.
        return new Logs(UUID.randomUUID().toString(), new Date(System.currentTimeMillis() - daysAgo * 86400000L),
                dataType, "{\"data_type\":" + dataType + "}", reported, null, "", "", "");
    }

    @Test
    public void initParsesConfigAndRejectsNullBlankOrUnparseable() {
        init(",\"dataExpire\":5", true);
        assertEquals(Integer.valueOf(5), NetworkTrackManager.getInstance().getConfigModel().getDataExpire());
        // Blank, null and unparseable configs each give the same error string, while an unknown
        // method gives "not implemented".
        assertEquals("error -1", call("init", " "));
        assertEquals("error -1", call("init", null));
        assertEquals("error -1", call("init", "not json"));
        assertEquals("not implemented", call("unknown", null));
    }

    @Test
    public void writeLogsStoresEachObjectItemWithItsDataType() throws Exception {
        init("", true);
        // Of the four items, the non-JSON string is dropped and the object without data_type is
        // stored as type 0. The expected types are therefore 0, 1 and 2, sorted because the query
        // order is not asserted.
        write("{\"data_type\":1,\"a\":1}", "not json", "{\"data_type\":2}", "{\"b\":1}");
        List<Integer> types = new ArrayList<>();
        for (Logs log : unreported()) {
            types.add(log.dataType);
        }
        Collections.sort(types);
        assertEquals(Arrays.asList(0, 1, 2), types);
    }

    @Test
    public void reportSendsUnsentRowsOnceAndCleansThem() throws Exception {
        init("", true);
        write("{\"data_type\":1,\"event\":\"open\"}", "{\"data_type\":2,\"event\":\"pay\"}");
        // Both rows go out in one post that carries the x-app header from init. A second run posts
        // nothing, and rowCount 0 shows that reported rows are also deleted.
        report(null);
        assertEquals(1, bodies.size());
        assertTrue(bodies.get(0).contains("\"event\":\"open\"") && bodies.get(0).contains("\"event\":\"pay\""));
        assertEquals("test", appHeaders.get(0));
        report(null);
        assertEquals(1, bodies.size());
        assertEquals(0, rowCount());
    }

    @Test
    public void reportCompressesThenEncrypts() throws Exception {
        init(",\"compressStatus\":1,\"encryptStatus\":1,\"encryptKey\":\"" + KEY + "\"", true);
        write("{\"data_type\":1,\"event\":\"secret\"}");
        report(null);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        // Decoding runs in reverse order: Base64-decode the body, AES-decrypt it, Base64-decode
        // the result, then gunzip. The sender therefore gzips, Base64-encodes, encrypts and
        // Base64-encodes again.
        byte[] gzip = Base64.decode(cipher.doFinal(Base64.decode(bodies.get(0), Base64.NO_WRAP)), Base64.NO_WRAP);
        String json = new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(json, json.startsWith("[{") && json.contains("\"event\":\"secret\""));
        assertTrue(unreported().isEmpty());
    }

    @Test
    public void missingKeyReportsEventAndAsksDartForIt() throws Exception {
        // encryptStatus is on but no key is given. The first run posts nothing, reports the event
        // id checked below and calls Dart with a null argument. host.answers supplies KEY, so the
        // second run can post.
        init(",\"encryptStatus\":1", true);
        host.answers.put("getNetworkTrackEncryptKey", KEY);
        write("{\"data_type\":1}");
        report(null);
        assertTrue(bodies.isEmpty());
        assertTrue(host.dartArguments("reportEvent").stream().anyMatch(event -> event.contains("b13576")));
        assertTrue(host.dartArguments("getNetworkTrackEncryptKey").contains("null"));
        report(null);
        assertEquals(1, bodies.size());
    }

    @Test
    public void reportPagesByCountAndSkipsExpiredAndOtherTypes() throws Exception {
        init(",\"reportCountOneTime\":1,\"dataExpire\":3", true);
        // The rows are two fresh type-1 rows, one type-2 row and a type-1 row ten days old, which
        // is past the 3-day expiry.
        serial(() -> dao.insertAll(Arrays.asList(row(1, 0, 0), row(1, 0, 0), row(2, 0, 0), row(1, 0, 10))));
        // With one row per post, the two fresh type-1 rows go out as two bodies. The expired row
        // is neither posted nor left unreported, and only the type-2 row remains.
        report(Collections.singletonList(1));
        assertEquals(2, bodies.size());
        assertEquals("[{\"data_type\":1.0}]", bodies.get(0));
        List<Logs> left = unreported();
        assertEquals(1, left.size());
        assertEquals(2, left.get(0).dataType);
    }

    @Test
    public void rejectedReportLeavesRowsUnreported() throws Exception {
        // Set before init so the very first reply already carries a code other than the default.
        // The single post then marks neither row.
        code = "10001";
        init("", true);
        write("{\"data_type\":1}", "{\"data_type\":1}");
        report(null);
        assertEquals(1, bodies.size());
        assertEquals(2, unreported().size());
    }

    @Test
    public void missingHeadersSendNothingAndAskDart() throws Exception {
        // Without headers in the config nothing is posted. Dart is asked for httpHeaders with a
        // null argument, something is printed through printLog, and the row stays unreported.
        init("", false);
        write("{\"data_type\":1}");
        report(null);
        assertTrue(bodies.isEmpty());
        assertTrue(host.dartArguments("httpHeaders").contains("null"));
        assertFalse(host.dartArguments("printLog").isEmpty());
        assertEquals(1, unreported().size());
    }

    @Test
    public void failedMarkingEndsTheRunInsteadOfPostingAgain() throws Exception {
        init("", true);
        write("{\"data_type\":1}");
        androidx.sqlite.db.SupportSQLiteDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getOpenHelper().getWritableDatabase();
        // The trigger aborts every UPDATE on logs, so marking rows fails after the post has gone
        // out.
        db.execSQL("CREATE TRIGGER no_marking BEFORE UPDATE ON logs BEGIN SELECT RAISE(ABORT, 'disk error'); END");
        try {
            report(null);
        } finally {
            // Dropped in finally because clearAllTables in setUp deletes rows, not triggers. A
            // leftover trigger would break marking in later tests.
            db.execSQL("DROP TRIGGER no_marking");
        }
        // Exactly one body: the failed marking ends the run rather than posting the same row
        // again. The row stays unreported, and an event id is sent through reportEvent.
        assertEquals(1, bodies.size());
        assertEquals(1, unreported().size());
        assertTrue(host.dartArguments("reportEvent").stream().anyMatch(event -> event.contains("b13570")));
    }

    @Test
    public void cleanDeletesReportedRowsOfTheTypesAndExpiredRows() throws Exception {
        init(",\"dataExpire\":3", true);
        // The rows are reported type 1, reported type 2, fresh unreported type 1 and a ten-day-old
        // unreported type 1.
        serial(() -> dao.insertAll(Arrays.asList(row(1, 1, 0), row(2, 1, 0), row(1, 0, 0), row(1, 0, 10))));
        // No serial wait follows, because rowCount queues its query on the same serial executor
        // behind the clean task. Cleaning type 1 removes the reported type-1 row and the expired
        // row, leaving 2 rows; a null type list then also removes the reported type-2 row.
        call("startCleanTask", Collections.singletonList(1));
        assertEquals(2, rowCount());
        assertEquals(1, unreported().size());
        call("startCleanTask", null);
        assertEquals(1, rowCount());
    }

    @Test
    public void queryProxyStatusFollowsTheProxySetting() {
        assertEquals(false, call("queryProxyStatus", null));
        System.setProperty("http.proxyHost", "127.0.0.1");
        assertEquals(true, call("queryProxyStatus", null));
    }

    @Test
    public void processObserverIsAddedOnAttachAndRemovedOnDetachLeavingTheOtherEngineAnswering() {
        // Process lifecycle observers are counted before any attach. The first plugin gets a bare
        // messenger, and the second is attached to the host's messenger.
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        int before = ((LifecycleRegistry) lifecycle).getObserverCount();
        NetworkTrackPlugin plugin = new NetworkTrackPlugin();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), new BinaryMessenger());
        plugin.onAttachedToEngine(binding);
        assertEquals(before + 1, ((LifecycleRegistry) lifecycle).getObserverCount());
        new NetworkTrackPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), host.messenger));
        // After detaching the first plugin the count is still one above the start. The host's
        // channel still answers, so detaching one engine leaves the other engine's handler in
        // place.
        plugin.onDetachedFromEngine(binding);
        assertEquals(before + 1, ((LifecycleRegistry) lifecycle).getObserverCount());
        assertEquals(false, call("queryProxyStatus", null));
    }
}
