/*
 * Keeps process-wide JavaScript for Android WebViews. It loads bundled script assets once into an
 * in-memory map, records an account script and a current chain name, and evaluates them into
 * pages. getJSContent reads assets on a small thread pool and reports the text on the main thread,
 * while injectJS reads only what is already cached. The first getJSContent call that loads reads a
 * config asset to pick the test or normal asset folder, so that call must precede any asset load.
 * injectJS then evaluates the account script, the all-chains script and, unless the user script
 * manager's sync flag is set, the script or scripts chosen by currentChain.
 */
package io.flutter.plugins.webviewflutter.pools;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import io.flutter.plugins.webviewflutter.BKAndroidUserScriptManager;
import io.flutter.plugins.webviewflutter.bitkeep.web.caches.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Used only through the singleton from getInstance, so the map, the account script and the current
 * chain are shared by every caller.
 */
public class WebViewPools {
    /**
     * Cache keys for the five bundled scripts; getNameByJs maps each to its asset file name, and
     * getNoRepeatJs uses the key in the page-side guard flag.
     */
    public static final String INJECT_JS_ALL = "injectJS4All";
    public static final String INJECT_JS_KHT = "injectJS4KHT";
    public static final String INJECT_JS_TRX = "injectJS4TRX";
    public static final String INJECT_JS_VS = "injectJS4VS";
    public static final String INJECT_JS_APT = "injectJS4APT";
    /**
     * Request header whose value saveChainFromHeader stores as the current chain.
     */
    public static final String HEADER_CURRENT_CHAIN = "bgw-chains";

    public static String inject_all_content;
    public static String inject_trx_content;
    public static String inject_vs_content;
    public static String inject_kht_content;
    public static String inject_apt_content;
    /**
     * Compared verbatim with config.js as read by getStrFromAsset with no line separators, so the
     * whole file must match this text, trailing part included.
     */
    public static String config_dev_content = "{\"config\":\"dev\"}//release or dev";
    public static String core_js_path = "flutter_assets/packages/core_js/assets/chain/";
    public static String core_js_test_path = "flutter_assets/packages/core_js_test/assets/chain/";
    public static String config_path = "flutter_assets/assets/json/";

    /**
     * Static and set before the read is tried, so the config check runs at most once per process
     * even if the asset is missing.
     */
    public static boolean isInitConfig;
    public static boolean isTest;

    /**
     * Synchronized because the pool threads write loaded content while the main thread reads it in
     * injectJS.
     */
    private Map<String,String> jsMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Bound to the main looper, so load results posted through it reach callbacks on the UI
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Two core threads, up to five, and a queue of ten: extra threads start only once the queue is
     * full, and with 5 running and 10 queued a 16th load makes execute throw
     * RejectedExecutionException, which getJSContent does not catch.
     */
    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(2,
            5,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(10),            // 通过工厂类创建线程
            Executors.defaultThreadFactory(),
            // 第一种：AbortPolicy  ：直接抛出RejectExecutionException异常阻止系统正常工作
            // 第二种：CallerRunsPolicy:只要线程池没有关闭，就使用线程池调用者调用 execute 的线程进行处理请求
            // 第三种：DiscardOldestPolicy:丢掉任务队列中最久的任务添加当前任务
            // 第四种：DiscardPolicy:丢掉任务，不抛出异常
            new ThreadPoolExecutor.AbortPolicy()
    );

    /**
     * Volatile so that double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile WebViewPools instance;

    /**
     * Empty placeholders make containsKey true for the five known keys, sending them down the
     * asset-loading path, while the blank value still forces the first load.
     */
    private WebViewPools(){
        jsMap.put(INJECT_JS_ALL,"");
        jsMap.put(INJECT_JS_TRX,"");
        jsMap.put(INJECT_JS_VS,"");
        jsMap.put(INJECT_JS_KHT,"");
        jsMap.put(INJECT_JS_APT,"");
    }

    /**
     * Locks only while the instance is still null; later calls return without synchronizing.
     */
    public static WebViewPools getInstance() {

        if (instance == null) {
            synchronized (WebViewPools.class) {
                if (instance == null) {
                    instance = new WebViewPools();
                }
            }
        }
        return instance;
    }

    /**
     * Receives either the cached script text or, for a key that is itself a script, that key
     * string.
     */
    public interface JSContentCallback{
        void getContent(String content);
    }

    /**
     * Returns nothing on a blank key; the callback runs synchronously when content is cached or
     * when the key is treated as a script, and on the main thread after an asynchronous load
     * otherwise.
     */
    public void getJSContent(String key, AssetManager assetManager,JSContentCallback callback){

        if(StringUtils.isBlank(key)){
            return;
        }

        // A key that is not cached and is not shaped like inject_*.js is taken as script text; for
        // example an account assignment goes to saveAccountJSIfNeed and is echoed back unchanged.
        if(!jsMap.containsKey(key) && (!key.startsWith("inject_") || !key.endsWith(".js"))){
            //如果不代表inject_ 开头，并且不是以 .js结尾。 则有可能是js，直接进行保存，不走下方动态加载流程。
            saveAccountJSIfNeed(key);
            if(callback != null){
                callback.getContent(key);
            }
            return;
        }


        // Runs before any load is queued, so the first asset path below already uses the chosen
        // prefix.
        try {
            if(!isInitConfig){
                isInitConfig = true;
                // getStrFromAsset returns an empty string on a read error, so a missing config
                // leaves isTest false and the normal folder in use.
                isTest = getStrFromAsset("config.js",assetManager,true).equals(config_dev_content);
            }
        } catch (Exception ex) {
        }

        //非当前js，先去异步加载
        if(jsMap.get(key) == null || StringUtils.isBlank(jsMap.get(key))){
            // Two calls for the same uncached key each queue a load; the later put wins, and both
            // callbacks see the map value at the time they run.
            threadPool.execute(() -> {
                String content = getStrFromAsset(getNameByJs(key),assetManager);

                // An unreadable asset stores an empty string, so the next request for this key
                // tries the load again.
                jsMap.put(key,content);
                //异步加载js后，回调主线程
                mainHandler.post(() -> {

                    // Reads back from the map, not the local content, so a later concurrent put
                    // may be what the callback gets.
                    if(callback != null){
                        callback.getContent(jsMap.get(key));
                    }
                });
            });
        }else{
            //如果经当前资源不为空，立刻进行回调
            Log.v("isInitConfig","path: "+key);
            // Runs on the caller's thread, unlike the posted callback above.
            if(callback != null){
                callback.getContent(jsMap.get(key));
            }
        }
    }

    /**
     * Unknown names pass through unchanged, so a key such as inject_x.js is opened as that file
     * name.
     */
    private String getNameByJs(String js){
        switch (js){
            case INJECT_JS_ALL:
                return "inject_all.js";
            case INJECT_JS_APT:
                return "inject_apt.js";
            case INJECT_JS_TRX:
                return "inject_trx.js";
            case INJECT_JS_KHT:
                // This key maps to the khc file name, matching the "khc" chain branch in injectJS.
                return "inject_khc.js";
            case INJECT_JS_VS:
                return "inject_vs.js";
            default:
                return js;
        }
    }

    /**
     * Script assets always use the chain folder chosen by isTest.
     */
    private String getStrFromAsset(String name,AssetManager assetManager){
        return getStrFromAsset(name,assetManager,false);
    }

    /**
     * Reads the whole asset as text with the platform default charset, returning whatever was read
     * before an IOException (often an empty string) rather than throwing.
     */
    private static String getStrFromAsset(String name, AssetManager assetManager, boolean isConfig) {
        String fileName = name;

        StringBuilder sb = new StringBuilder();
        InputStream inputStream = null;
        try {
            // For example "inject_trx.js" with isTest false opens
            // flutter_assets/packages/core_js/assets/chain/inject_trx.js.
            fileName = (isTest ? core_js_test_path : core_js_path) + name;

            // Config reads ignore isTest, which avoids depending on the flag they are used to set.
            if(isConfig){
                fileName = config_path+name;
            }

            Log.v("isInitConfig","path: "+fileName);

            inputStream = assetManager.open(fileName);
            BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // readLine drops line terminators; script lines get theirs back, while config lines are
            // joined with no separator, which the config comparison relies on.
            while ((line = bf.readLine()) != null) {
                sb.append(line);
                if (!isConfig) {
                    sb.append('\n');
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Partial content is possible if reading fails midway, since the builder is returned
        // either way.
        return sb.toString();
    }


    /***
     * 注入账号信息和链信息js
     * @param webView
     * @param url
     */
    public void injectJS(WebView webView,String url) {
        Log.e("--------webview:", "injectJS start url:" + url);

        // Bundled core pages loaded from a non-http URL get nothing injected; every other URL,
        // including null or empty, continues.
        if (url != null && url.length() > 0) {
            if (!url.toLowerCase().startsWith("https") && !url.toLowerCase().startsWith("http")) {
                if (url.toLowerCase().endsWith("assets/chain/core_dark.html") ||
                        url.toLowerCase().endsWith("assets/chain/core.html")) {

                    Log.e("--------webview:", "WebViewClientFlutterApiImpl => onPageStarted => 本地页面,不注入 injectJS");
                    return;
                }
            }
        }

        Log.e("--------webview:", "WebViewClientFlutterApiImpl => onPageStarted => webView.hashcode=" + webView.hashCode());
        try {
            ValueCallback<String> callback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.e("--------webview:", "WebViewClientFlutterApiImpl => onPageStarted => 注入js成功");
                }
            };

            // Evaluated first and without the repeat guard, so it runs on every call.
            String accountJs = WebViewPools.getInstance().getAccountJs();
            if (accountJs != null && accountJs.length() > 0) {
                Log.e("--------webview:", "WebViewClientFlutterApiImpl => onPageStarted => 开始注入account js");
                webView.evaluateJavascript(accountJs, callback);
                Log.e("--------webview:", "WebViewClientFlutterApiImpl => onPageStarted => 注入 account js 成功");
            }
            //总是注入所有链的inject_all.js
            String inject_all = WebViewPools.getInstance().jsMap.get(INJECT_JS_ALL);
            // Only content already cached by getJSContent is used; an unloaded script is still the
            // empty placeholder and is skipped.
            if (inject_all != null && !inject_all.isEmpty()) {
                webView.evaluateJavascript(WebViewPools.getInstance().getNoRepeatJs(INJECT_JS_ALL,inject_all), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.e("--------injectJS4All:",webView.toString());
                    }
                });
            }
            // When the user script manager's sync flag is set, chain scripts are left to it and
            // only the account and all-chains scripts are evaluated here.
            boolean syncInject = BKAndroidUserScriptManager.getInstance().syncInjectCorejs;
            if (!syncInject) {
                // A null, empty or "all" chain takes the else branch and evaluates all four chain
                // scripts; any name not matched below evaluates none of them.
                if (currentChain != null && currentChain.length() > 0 && !"all".equalsIgnoreCase(currentChain) ) {
                    if (currentChain != null && "trx".equalsIgnoreCase(currentChain)) {

                        Log.e("--------webview:", "WebViewPools => injectJS => 注入 trx");
                        String trx_js = WebViewPools.getInstance().jsMap.get(INJECT_JS_TRX);
                        if (trx_js != null && !trx_js.isEmpty()) {
                            webView.evaluateJavascript(WebViewPools.getInstance().getNoRepeatJs(INJECT_JS_TRX,trx_js), callback);
                        }

                    } else if (currentChain != null && "vs".equalsIgnoreCase(currentChain)) {

                        Log.e("--------webview:", "WebViewPools => injectJS => 注入 vs");
                        String vs_js = WebViewPools.getInstance().jsMap.get(INJECT_JS_VS);
                        if (vs_js != null && !vs_js.isEmpty()) {
                            webView.evaluateJavascript(WebViewPools.getInstance().getNoRepeatJs(INJECT_JS_VS,vs_js), callback);
                        }
                    } else if (currentChain != null && "khc".equalsIgnoreCase(currentChain)) {

                        Log.e("--------webview:", "WebViewPools => injectJS => 注入 khc");
                        String khc_js = WebViewPools.getInstance().jsMap.get(INJECT_JS_KHT);
                        if (khc_js != null && !khc_js.isEmpty()) {
                            webView.evaluateJavascript(WebViewPools.getInstance().getNoRepeatJs(INJECT_JS_KHT,khc_js), callback);
                        }
                    } else if (currentChain != null && ("apt".equalsIgnoreCase(currentChain) || "movement_testnet".equalsIgnoreCase(currentChain))) {

                        // Both "apt" and "movement_testnet" choose the same cached script.
                        Log.e("--------webview:", "WebViewPools => injectJS => 注入 apt");
                        String apt_js = WebViewPools.getInstance().jsMap.get(INJECT_JS_APT);
                        if (apt_js != null && !apt_js.isEmpty()) {
                            webView.evaluateJavascript(WebViewPools.getInstance().getNoRepeatJs(INJECT_JS_APT,apt_js), callback);
                        }
                    }
                } else {

                    // Each script is wrapped by getNoRepeatJs, so a page that already ran one
                    // skips it on a repeat call.
                    Log.e("--------webview:", "WebViewPools => injectJS => 注入全部");

                    String inject_trx = WebViewPools.getInstance().jsMap.get(INJECT_JS_TRX);
                    if (inject_trx != null && !inject_trx.isEmpty()) {
                        webView.evaluateJavascript(WebViewPools.getInstance().getNoRepeatJs(INJECT_JS_TRX,inject_trx), callback);
                    }

                    String inject_vs = WebViewPools.getInstance().jsMap.get(INJECT_JS_VS);
                    if (inject_vs != null && !inject_vs.isEmpty()) {
                        webView.evaluateJavascript(WebViewPools.getInstance().getNoRepeatJs(INJECT_JS_VS,inject_vs), callback);
                    }

                    String inject_kht = WebViewPools.getInstance().jsMap.get(INJECT_JS_KHT);
                    if (inject_kht != null && !inject_kht.isEmpty()) {
                        webView.evaluateJavascript(WebViewPools.getInstance().getNoRepeatJs(INJECT_JS_KHT,inject_kht), callback);
                    }

                    String inject_apt = WebViewPools.getInstance().jsMap.get(INJECT_JS_APT);
                    if (inject_apt != null && !inject_apt.isEmpty()) {
                        webView.evaluateJavascript(WebViewPools.getInstance().getNoRepeatJs(INJECT_JS_APT,inject_apt), callback);
                    }
                }
                Log.e("--------webview:", "WebViewClientFlutterApiImpl => onPageStarted => 注入js成功");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * 获取不重复的js。
     * @param key
     * @param content
     * @return
     */
    public String getNoRepeatJs(String key, String content){
        // Wraps content in an immediately run function behind a window flag; for key injectJS4TRX
        // the first run sets window.bk_js_injectJS4TRX and later runs in the same page return at
        // once, and any thrown error is caught and logged with console.warn.
        return "try{(function(){if(window.bk_js_"+key+"){ console.log('bk_js_inject_all" +
                "  ---- has been inject'); return;}window.bk_js_"+key+"=true; "
                +content+" }())}catch(e){console.warn(e)}";
    }

    public void saveAccountJSIfNeed(String js) {
        try {
            if (js != null && js.length() > 0) {
                // Only scripts that start by assigning the account variable, with or without a
                // space before '=', are stored; other text is ignored.
                if (js.startsWith("window.__melteviaAccount =") || js.startsWith("window.__melteviaAccount=")) {
                    Log.e("--------webview:", "WebViewPools => saveAccountJSIfNeed => js=" + js);
                    BKAndroidUserScriptManager.getInstance().saveAccountJS(js);
                    // Stores to the singleton, which is this same object once getInstance has run.
                    WebViewPools.getInstance().setAccountJs(js);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void saveChainFromHeader(WebResourceRequest request) {
        try {
            Map<String, String> header = request != null ? request.getRequestHeaders() : null;
            if (header != null && !header.isEmpty()) {
                // The lookup is an exact string match on the map key, and a present header with a
                // null value stores null, which injectJS treats like "all".
                if (header.containsKey(HEADER_CURRENT_CHAIN)) {
                    String chain = header.get(HEADER_CURRENT_CHAIN);
                    Log.e("--------webview:", "WebViewPools => saveChainFromHeader => chain=" + chain);
                    WebViewPools.getInstance().setCurrentChain(chain);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getAccountJs() {
        return accountJs;
    }

    public void setAccountJs(String accountJs) {
        this.accountJs = accountJs;
    }

    /**
     * Set by saveAccountJSIfNeed and read by injectJS; it stays null until an account script
     * arrives, and then nothing is evaluated for it.
     */
    private String accountJs;
    /***
     * 当前链
     */
    private String currentChain;

    public String getCurrentChain() {
        return currentChain;
    }

    public void setCurrentChain(String currentChain) {
        this.currentChain = currentChain;
    }
}
