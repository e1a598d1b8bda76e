// The example: plays the Flutter engine, the Dart side and the WebView plugin under Robolectric (the
// Android host here), and runs the script named by -Dscript, one step a line (see README.md).
package com.meltevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.LanleTor.sg.risk.AntiEmuQEUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.NetworkTrackPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.webviewflutter.BKAndroidUserScriptManager;
import io.flutter.plugins.webviewflutter.bitkeep.BitKeeApiImpl;
import io.flutter.plugins.webviewflutter.bitkeep.InterceptUtils;
import io.flutter.plugins.webviewflutter.bitkeep.SaveCacheUtils;
import io.flutter.plugins.webviewflutter.model.TimerModel;
import io.flutter.plugins.webviewflutter.model.WebviewData;
import io.flutter.plugins.webviewflutter.pools.WebViewPools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric runs run() as a JUnit test, so the Android classes used below are Robolectric's and
 * the main looper is driven by hand through idle and pump.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The two channel names on which start installs the same recording Dart handler.
     */
    public static final String[] CHANNELS = {"com.meltevia.wallet.sdk.track.network_track_plugin", "dev.flutter.meltevia.plugin.channel"};
    /**
     * The five script keys that preload asks WebViewPools for; preload stops waiting once as many
     * callbacks as this array has entries have come back.
     */
    public static final String[] SCRIPT_KEYS = {WebViewPools.INJECT_JS_ALL, WebViewPools.INJECT_JS_TRX, WebViewPools.INJECT_JS_VS,
            WebViewPools.INJECT_JS_KHT, WebViewPools.INJECT_JS_APT};
    /**
     * Captures the first identifier after "window."; for a script starting "if (!window.fooReady)
     * {" guard gives "fooReady".
     */
    private static final Pattern GUARD = Pattern.compile("window\\.(\\w+)");

    /**
     * The messenger that both plugins are attached to and that reply uses to send Dart calls in.
     */
    public final BinaryMessenger messenger = new BinaryMessenger();
    /**
     * Method name to the value that the fake Dart side replies with; filled by answer steps and
     * read inside the Dart handlers.
     */
    public final Map<String, Object> answers = new ConcurrentHashMap<>();
    /**
     * Every call that reached the Dart handlers, in arrival order; iterating it must hold its
     * lock, as dartArguments does.
     */
    public final List<MethodCall> dartCalls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Scripts handed to any WebView made by webView(), in order.
     */
    public final List<String> evaluated = new ArrayList<>();
    public Activity activity;
    /**
     * The current page's host and collected URLs; page replaces it, and request passes it to
     * interceptUrl and uploadData.
     */
    WebviewData webviewData = new WebviewData();
    /**
     * The pending upload that uploadData returned; null until the first request step, then handed
     * back to uploadData on each later one.
     */
    TimerModel timer;

    @Test
    public void run() throws Exception {
        // start must run first, so that the channels and plugins exist before any step uses them.
        start();
        // The whole file is read before the first step runs; without -Dscript the path is
        // example/sample.script.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/sample.script")))) {
            step(line.trim());
        }
    }

    /** Attaches both plugins as the engine and the WebView plugin do. */
    public void start() {
        // The application context, used for the plugin binding and the three init calls below.
        Context context = RuntimeEnvironment.getApplication();
        // setup drives the activity through create, start and resume; its assets are where the
        // script steps load from.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String channel : CHANNELS) {
            // Each handler prints and records the call, then replies with the answers entry for
            // its method, or notImplemented when there is none.
            messenger.setDartHandler(channel, (call, result) -> {
                System.out.println("dart <- " + call.method + " " + call.arguments);
                dartCalls.add(call);
                if (answers.containsKey(call.method)) {
                    result.success(answers.get(call.method));
                } else {
                    result.notImplemented();
                }
            });
        }
        NetworkTrackPlugin plugin = new NetworkTrackPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, messenger));
        // The provider reads the field each time it is called, so it returns whatever activity
        // start assigned.
        plugin.onAttachedToActivity(() -> activity);
        // This and the two calls after it work with the same messenger and context, so their Dart
        // calls also reach the handlers above.
        BitKeeApiImpl.setup(messenger);
        BKAndroidUserScriptManager.getInstance().setupWithContext(context);
        SaveCacheUtils.getInstance().init(context);
    }

    void step(String line) throws Exception {
        // Blank lines and lines starting with # are skipped without printing.
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        System.out.println("> " + line);
        // At most four words, so the fourth keeps the rest of the line with its spaces: "call c m
        // {"a": 1}" gives words[3] = {"a": 1}.
        String[] words = line.split(" ", 4);
        // Everything after the first space, trimmed; "wait 250" gives "250", and a one-word line
        // gives "".
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (words[0]) {
            case "call":
                // reply reads its result as soon as callPlatform returns, so a reply posted for
                // later prints as "no reply"; idle then runs what the call posted to the main
                // looper.
                System.out.println("reply: " + reply(words[1], words[2], words.length > 3 ? json(words[3]) : null));
                idle();
                break;
            case "answer":
                // Split into three so a JSON value with spaces stays whole: "answer getX {"a": 1}"
                // stores a Map under getX.
                answers.put(words[1], json(line.split(" ", 3)[2]));
                break;
            case "wait":
                pump(Long.parseLong(rest));
                break;
            case "page":
                // "page url" or "page url chain"; with no chain the page request carries no
                // headers.
                page(words[1], words.length > 2 ? words[2] : null);
                break;
            case "request":
                // The URL, then key=value header pairs, all separated by single spaces.
                request(rest.split(" "));
                break;
            case "script":
                // Loads the script named by rest and waits 100 ms, running the main looper, for
                // its callback to print.
                WebViewPools.getInstance().getJSContent(rest, activity.getAssets(), content -> System.out.println("script -> " + content));
                pump(100);
                break;
            case "close":
                BitKeeApiImpl.onCloseWindow();
                idle();
                break;
            case "event":
                String[] event = line.split(" ", 4);
                // The two words after "event" and an optional JSON object, which is cast to a Map;
                // any other JSON value fails the cast.
                BitKeeApiImpl.reportEvent(event[1], event[2], event.length > 3 ? (Map<String, Object>) json(event[3]) : null);
                idle();
                break;
            case "emu":
                // Prints each of the six check results in turn.
                System.out.println("sigsegv " + AntiEmuQEUtils.antiEmuCheckSigSegv());
                System.out.println("qemu files " + AntiEmuQEUtils.antiEmuCheckQemuFiles());
                System.out.println("qemu x86 " + AntiEmuQEUtils.antiEmuCheckQemuX86());
                System.out.println("arm bkpt " + AntiEmuQEUtils.antiEmuCheckArmBkpt());
                System.out.println("qemu driver " + AntiEmuQEUtils.antiEmuCheckQemuDriver());
                System.out.println("qemu props " + AntiEmuQEUtils.antiEmuCheckQemuProps());
                break;
            default:
                // The step is reported and skipped, and the script goes on.
                System.out.println("unknown step");
        }
    }

    /** A page load as the WebView plugin runs it: scripts preloaded, the page's request, injection. */
    public void page(String url, String chain) throws Exception {
        // Start time for the elapsed milliseconds passed to sendOnInjectJSEvent.
        long start = System.currentTimeMillis();
        WebView webView = webView();
        // Runs before injection so that all five scripts have come back, or the wait has run out,
        // by the time injectJS asks for them.
        preload();
        // The chain header of the page request is saved before user scripts are added with the
        // same chain.
        WebViewPools.getInstance().saveChainFromHeader(pageRequest(url, chain));
        // A fresh WebviewData per page, so URLs collected on the previous page no longer reach
        // later request steps.
        webviewData = new WebviewData();
        webviewData.host_url = InterceptUtils.getCurrentHostUrl(url);
        BKAndroidUserScriptManager.getInstance().addUserScriptsToWebView(webView, chain);
        WebViewPools.getInstance().injectJS(webView, url);
        // The time from the start of page until injection has been asked for, in milliseconds.
        BitKeeApiImpl.sendOnInjectJSEvent(webviewData.host_url, "page", System.currentTimeMillis() - start);
        idle();
    }

    /** A WebView that prints, and keeps in evaluated, each script it is given. */
    public WebView webView() {
        // The override never calls super or resultCallback, so scripts are only recorded and
        // printed, never run.
        return new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                evaluated.add(script);
                // Prints the guard flag and the length instead of the script text.
                System.out.println("evaluated " + guard(script) + " (" + script.length() + " chars)");
            }
        };
    }

    /** The name of the window flag that guards the script. */
    public static String guard(String script) {
        // find stops at the first match; a script with no "window.name" gives "?".
        Matcher guard = GUARD.matcher(script);
        return guard.find() ? guard.group(1) : "?";
    }

    /** Loads the five WebViewPools scripts and waits until each has come back. */
    public void preload() throws InterruptedException {
        // Counts the callbacks that have come back.
        AtomicInteger loaded = new AtomicInteger();
        for (String key : SCRIPT_KEYS) {
            WebViewPools.getInstance().getJSContent(key, activity.getAssets(), content -> loaded.incrementAndGet());
        }
        // At most 500 rounds of pump(10), each at least 10 ms, so it gives up after roughly 5 s or
        // more and returns without saying whether all scripts arrived.
        for (int i = 0; i < 500 && loaded.get() < SCRIPT_KEYS.length; i++) {
            pump(10);
        }
    }

    /** The page's own request, with the chain header when a chain is given. */
    public static Request pageRequest(String url, String chain) {
        // Without a chain the headers stay empty.
        Map<String, String> headers = new HashMap<>();
        if (chain != null) {
            headers.put(WebViewPools.HEADER_CURRENT_CHAIN, chain);
        }
        return new Request(url, headers);
    }

    /** A request from the page: its chain header, collection and the delayed upload. */
    void request(String[] words) {
        // words[0] is the URL; "a=b=c" gives header a with value "b=c", and "flag" gives flag with
        // "".
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            headers.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        Request request = new Request(words[0], headers);
        // The chain header is saved from every request, as page does for the page's own request.
        WebViewPools.getInstance().saveChainFromHeader(request);
        // The printed line shows blocked or passed and webviewData as the JSON that Dart gets.
        boolean blocked = InterceptUtils.interceptUrl(webviewData, request);
        System.out.println((blocked ? "blocked " : "passed ") + words[0] + " " + webviewData);
        // The previous timer is passed in and the returned one kept, so each request hands its
        // predecessor's upload to uploadData.
        timer = InterceptUtils.uploadData(webviewData, timer);
    }

    /** Sends a call from Dart and gives back the reply: its value, "error <code>" or "not implemented". */
    public Object reply(String channel, String method, Object arguments) {
        // Stays "no reply" when none of the three result methods has been called by the time
        // callPlatform returns.
        AtomicReference<Object> reply = new AtomicReference<>("no reply");
        messenger.callPlatform(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.set(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.set("error " + errorCode);
            }

            @Override
            public void notImplemented() {
                reply.set("not implemented");
            }
        });
        return reply.get();
    }

    /** The arguments, as text, of the calls that Dart got under that method name. */
    public List<String> dartArguments(String method) {
        // String.valueOf prints null arguments as "null".
        List<String> arguments = new ArrayList<>();
        // Collections.synchronizedList needs the list's lock held while iterating, or a call added
        // meanwhile can break the loop.
        synchronized (dartCalls) {
            for (MethodCall call : dartCalls) {
                if (call.method.equals(method)) {
                    arguments.add(String.valueOf(call.arguments));
                }
            }
        }
        return arguments;
    }

    public static void idle() {
        // Runs the tasks that are due on Robolectric's main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background tasks and the main looper run for ms milliseconds. */
    public static void pump(long ms) throws InterruptedException {
        // Wall-clock time; pump(25) does three idle-and-sleep rounds at about 0, 10 and 20 ms and
        // then a last idle.
        long end = System.currentTimeMillis() + ms;
        // do-while, so even pump(0) idles and sleeps once.
        do {
            idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // The last idle runs what was posted during the final sleep.
        idle();
    }

    /** JSON as Flutter's standard codec delivers it: whole numbers as Integer, arrays as List, objects as Map. */
    static Object json(String text) throws Exception {
        // Only the first JSON value is read: "7" gives Integer 7, "1.5" gives Double, "null" gives
        // null.
        return plain(new JSONTokener(text).nextValue());
    }

    /**
     * Recursive, so nested objects and arrays become nested Maps and Lists.
     */
    private static Object plain(Object value) throws Exception {
        if (value instanceof JSONObject) {
            // LinkedHashMap keeps the keys in the order the JSONObject iterator returns them.
            Map<String, Object> map = new LinkedHashMap<>();
            Iterator<String> keys = ((JSONObject) value).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(plain(((JSONArray) value).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes null; strings, numbers and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * A fixed GET request that is not for the main frame, not a redirect and has no gesture; only
     * the URL and headers vary.
     */
    public static class Request implements WebResourceRequest {
        private final String url;
        private final Map<String, String> headers;

        public Request(String url, Map<String, String> headers) {
            this.url = url;
            // The map is kept as given, not copied, so later changes by the caller show through
            // getRequestHeaders.
            this.headers = headers;
        }

        @Override
        public Uri getUrl() {
            // The URL string is parsed again on each call.
            return Uri.parse(url);
        }

        @Override
        public boolean isForMainFrame() {
            return false;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return headers;
        }
    }
}
