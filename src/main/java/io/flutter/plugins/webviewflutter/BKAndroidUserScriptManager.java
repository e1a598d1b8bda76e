/*
 * Injects chain-specific JavaScript into Android WebViews from one shared instance.
 * setupWithContext must run first: it reads the environment config, which picks the test or
 * production asset folder, and then loads a fixed set of scripts into preloadedScripts, once per
 * process. addUserScriptsToWebView then registers the account script and every preloaded script
 * that shouldInjectScript accepts for the chain. It uses document-start registration when the
 * WebView supports it; otherwise it installs a client that wraps the current WebViewClient.
 * Injection, updateChain and saveAccountJS do nothing while syncInjectCorejs is false, and the
 * platform channel sets that flag.
 */
package io.flutter.plugins.webviewflutter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Android WebView JavaScript Injector
 * 
 * Strategy (simplified):
 * - If WebView supports DOCUMENT_START_SCRIPT: inject at document-start via
 * AndroidX
 * - Otherwise: wrap the existing WebViewClient, kept as fallback
 */
public class BKAndroidUserScriptManager {
    private static final String TAG = "BKAndroidUserScriptManager";

    /**
     * Keys under which preloadJavaScriptFiles stores script text; shouldInjectScript compares
     * against these exact keys, so renaming one changes which chains receive that script.
     */
    private static final String INJECT_JS_ALL = "injectJS4All";
    private static final String INJECT_JS_APT = "injectJS4APT";
    private static final String INJECT_JS_KHT = "injectJS4KHT";
    private static final String INJECT_JS_STARKNET = "injectJS4STARKNET";
    private static final String INJECT_JS_TRX = "injectJS4TRX";
    private static final String INJECT_JS_VS = "injectJS4VS";

    private static final List<String> SPLIT_JS_LIST = Arrays.asList("inject_core.js", "inject_eth.js",
            "inject_sol.js", "inject_apt.js", "inject_ar.js", "inject_base.js", "inject_bitcoin.js",
            "inject_meltevia.js", "inject_btc_babylon.js", "inject_btc.js", "inject_cosmos.js", "inject_eos.js",
            "inject_fuel.js", "inject_hbc.js", "inject_iost.js", "inject_khc.js", "inject_luna.js", "inject_near.js",
            "inject_sol_standard.js", "inject_sui.js", "inject_ton.js", "inject_trx.js", "inject_vs.js");

    // Singleton pattern
    private static BKAndroidUserScriptManager instance;

    /**
     * Private so that getInstance is the only way to obtain the shared manager.
     */
    private BKAndroidUserScriptManager() {
    }

    /**
     * Lazily creates the shared instance, checking again under the class lock so two threads
     * passing the first check together still create one object; every caller shares
     * preloadedScripts, accountJS and the sync flag.
     */
    public static BKAndroidUserScriptManager getInstance() {
        if (instance == null) {
            synchronized (BKAndroidUserScriptManager.class) {
                if (instance == null) {
                    instance = new BKAndroidUserScriptManager();
                }
            }
        }
        return instance;
    }

    /**
     * Replaced on every setupWithContext call; loadAssetFile reads assets through whichever
     * context was stored last.
     */
    private Context context;
    /**
     * Script key to file text, filled once during setup; only non-empty files get an entry, so a
     * missing asset simply leaves its key absent and nothing is registered for it.
     */
    private final Map<String, String> preloadedScripts = new HashMap<>();
    private boolean isInitialized = false;
    /**
     * Starts empty; saveAccountJS replaces it, and it is registered ahead of the chain scripts on
     * the next addUserScriptsToWebView.
     */
    private String accountJS = "";
    /**
     * Recorded for getCurrentChain; script selection itself uses the chain argument passed to the
     * injection methods.
     */
    private String currentChain;

    /**
     * Decided by loadEnvironmentConfiguration before any script is read; when true, scripts load
     * from CORE_JS_TEST_PATH instead of CORE_JS_PATH.
     */
    private boolean isTestEnvironment = false;

    /**
     * 初始化管理器
     */
    public void setupWithContext(Context context) {
        // The context is stored on every call, but loading happens only on the first, so a later
        // call cannot reload scripts or switch environment.
        this.context = context;
        if (!isInitialized) {
            // Order matters: the config must be read first, because loadAssetFile chooses the
            // script folder from isTestEnvironment.
            loadEnvironmentConfiguration();
            preloadJavaScriptFiles();
            isInitialized = true;
        }
    }

    /**
     * 主要入口 - 为 WebView 添加用户脚本
     */
    public void addUserScriptsToWebView(WebView webView, String chain) {

        // Returns silently both before setupWithContext and while sync injection is off, so the
        // caller gets no signal that nothing was injected.
        if (!isInitialized || !syncInjectCorejs) {
            return;
        }

        this.currentChain = chain;

        // 尝试使用新方法 (DOCUMENT_START_SCRIPT)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Document-start scripts run before the page's own scripts in each new document, so
            // the injected objects exist when page code first looks for them.
            injectScriptsUsingWebViewCompat(webView, chain);
        } else {
            // Older WebView builds without the feature get the client-wrapping path instead.
            injectScriptsUsingFallback(webView, chain);
        }
    }

    /**
     * 使用 WebViewCompat 的新方法注入
     */
    private void injectScriptsUsingWebViewCompat(WebView webView, String chain) {

        if (!syncInjectCorejs) {
            return;
        }

        // 允许所有 origin
        Set<String> allowedOriginRules = new HashSet<>();
        // The single "*" rule matches every origin, so the registered scripts are offered to
        // whatever origin the WebView loads.
        allowedOriginRules.add("*");

        // 先注入账户脚本
        String wrappedAccount = wrapScriptWithAntiDuplicate(accountJS, "account");
        if (wrappedAccount.length() > 0) {
            try {
                // Each addDocumentStartJavaScript call adds another registration, so calling this
                // twice for the same WebView registers copies; the window flag set by the wrapper
                // lets only the first copy's body run per document. Exceptions are swallowed so
                // one failure does not stop the remaining scripts.
                WebViewCompat.addDocumentStartJavaScript(webView,
                        wrappedAccount, allowedOriginRules);
            } catch (Exception e) {
                // 忽略错误
            }
        }

        // 注入其他脚本
        for (Map.Entry<String, String> entry : preloadedScripts.entrySet()) {
            String scriptName = entry.getKey();
            String scriptContent = entry.getValue();
            // preloadedScripts is a HashMap, so the order in which the accepted chain scripts are
            // registered, and therefore run, is not their load order.
            if (shouldInjectScript(scriptName, chain)) {
                String wrappedScript = wrapScriptWithAntiDuplicate(scriptContent, scriptName);
                try {
                    WebViewCompat.addDocumentStartJavaScript(webView,
                            wrappedScript, allowedOriginRules);

                } catch (Exception e) {
                    // 忽略错误
                }
            }
        }
    }

    /**
     * 降级方案：使用 WebViewClient 回退
     */
    private void injectScriptsUsingFallback(WebView webView, String chain) {

        if (!syncInjectCorejs) {
            return;
        }

        // 设置 WebViewClient（保留原有的）
        WebViewClient originalClient = webView.getWebViewClient();
        // Replaces the WebView's client with a wrapper around the one it had; that previous client
        // may be null, in which case the wrapper falls back to WebViewClient's default behavior.
        webView.setWebViewClient(new UserScriptWebViewClient(originalClient, chain));
    }

    // ==================== 环境与资源加载 ====================

    private static final String CORE_JS_PATH = "flutter_assets/packages/core_js/assets/chain/";
    private static final String CORE_JS_TEST_PATH = "flutter_assets/packages/core_js_test/assets/chain/";
    /**
     * config.js is always read from this folder, whichever environment is later selected.
     */
    private static final String CONFIG_PATH = "flutter_assets/assets/json/";
    /**
     * Must equal the whole file exactly. loadAssetFile drops the config's line breaks, so any other
     * text or spacing counts as production.
     */
    private static final String CONFIG_DEV_CONTENT = "{\"config\":\"dev\"}//release or dev";

    /**
     * 读取环境配置，用于确定加载核心 JS 的路径 (Prod vs Test)
     */
    private void loadEnvironmentConfiguration() {
        try {
            // With isConfig true the lines are joined without separators, so a two-line file
            // holding the JSON object on one line and the comment on the next becomes exactly
            // CONFIG_DEV_CONTENT.
            String content = loadAssetFile("config.js", true);
            // A missing file, a read failure or any other content leaves isTestEnvironment false.
            isTestEnvironment = (content != null && content.equals(CONFIG_DEV_CONTENT));
        } catch (Exception e) {
            // 忽略错误，默认是 Prod
        }
    }

    /**
     * 预加载所有必要的 JS 文件
     */
    private void preloadJavaScriptFiles() {
        // Without a context nothing loads and preloadedScripts stays empty, yet setupWithContext
        // still marks the manager initialized.
        if (context == null) {
            Log.e(TAG, "Context is null, cannot preload JavaScript files");
            return;
        }

        try {
            // Each load catches its own errors, so one missing file does not stop the others; only
            // these six files are read.
            loadJavaScriptFile(INJECT_JS_ALL, "inject_all.js");
            loadJavaScriptFile(INJECT_JS_TRX, "inject_trx.js");
            loadJavaScriptFile(INJECT_JS_VS, "inject_vs.js");
            loadJavaScriptFile(INJECT_JS_KHT, "inject_khc.js");
            loadJavaScriptFile(INJECT_JS_APT, "inject_apt.js");
            loadJavaScriptFile(INJECT_JS_STARKNET, "inject_starknet.js");
        } catch (Exception e) {
            // 忽略错误
        }
    }

    /**
     * 加载单个 JS 文件
     */
    private void loadJavaScriptFile(String key, String fileName) {
        try {
            String content = loadAssetFile(fileName, false);
            // Empty files are skipped so shouldInjectScript never sees a key with no content.
            if (content != null && !content.isEmpty()) {
                preloadedScripts.put(key, content);
            }
        } catch (Exception e) {
            // 忽略错误
        }
    }

    /**
     * 加载资源文件内容
     */
    private String loadAssetFile(String fileName, boolean isConfig) throws IOException {
        if (context == null) {
            throw new IOException("Context is null");
        }

        String filePath;
        if (isConfig) {
            filePath = CONFIG_PATH + fileName;
        } else {
            // For example, "inject_trx.js" in production resolves to
            // "flutter_assets/packages/core_js/assets/chain/inject_trx.js" inside the APK assets.
            filePath = (isTestEnvironment ? CORE_JS_TEST_PATH : CORE_JS_PATH) + fileName;
        }

        // try-with-resources closes the reader and the asset stream even when reading throws; the
        // reader uses the platform default charset, which on Android is UTF-8.
        try (InputStream is = context.getAssets().open(filePath);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so a script saved with "\r\n" endings is
                // rebuilt with "\n" only.
                content.append(line);
                // Scripts keep their line breaks; the config is compared in its joined form.
                if (!isConfig) {
                    content.append('\n');
                }
            }
            return content.toString();
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 根据链类型判断是否需要注入某个脚本
     */
    private boolean shouldInjectScript(String scriptName, String chain) {
        // 总是注入的脚本
        if (INJECT_JS_ALL.equals(scriptName) ||
                scriptName.contains("inject_core") ||
                scriptName.contains("inject_base") ||
                scriptName.contains("inject_meltevia")) {
            // INJECT_JS_ALL is the only current key that passes here; the contains checks accept
            // names carrying those file-name fragments.
            return true;
        }

        // 如果 chain 为空、空字符串或 all，全部注入
        if (chain == null || chain.isEmpty() || "all".equalsIgnoreCase(chain)) {
            // A null, empty or "all" chain, in any letter case, accepts every preloaded key,
            // including injectJS4STARKNET, which no chain case below selects.
            return true;
        }

        // 根据链类型判断
        String chainLower = chain.toLowerCase();
        // The chain is lowercased first, so "TRX" and "trx" match the same case. For example,
        // chain "eth" with key "injectJS4TRX" fails contains("inject_eth") and the script is
        // skipped.
        switch (chainLower) {
            case "eth":
            case "ethereum":
                return scriptName.contains("inject_eth");
            case "sol":
            case "solana":
                return scriptName.contains("inject_sol");
            case "trx":
                return INJECT_JS_TRX.equals(scriptName) || scriptName.contains("inject_trx");
            case "btc":
            case "bitcoin":
                return scriptName.contains("inject_btc") || scriptName.contains("inject_bitcoin");
            case "apt":
            case "movement_testnet":
                // "movement_testnet" shares the apt script with "apt".
                return INJECT_JS_APT.equals(scriptName) || scriptName.contains("inject_apt");
            case "vs":
                return INJECT_JS_VS.equals(scriptName) || scriptName.contains("inject_vs");
            case "khc":
                return INJECT_JS_KHT.equals(scriptName) || scriptName.contains("inject_khc");
            default:
                // Any chain not listed, such as "starknet", gets only the always-injected scripts
                // from the first check.
                return false;
        }
    }

    /**
     * 包装脚本以防止重复注入
     */
    private String wrapScriptWithAntiDuplicate(String script, String scriptName) {
        // Turns the name into part of a JS identifier: "inject_eth.js" becomes "inject_eth",
        // "injectJS4TRX" is unchanged, and the account script uses "account", giving the flag
        // window.bk_js_account.
        String cleanPrefix = scriptName.replace(".js", "").replace(".", "_");
        // The sourceURL directive gives the injected code a readable script name in browser
        // developer tools.
        String sourceURL = "//# sourceURL=meltevia-inject-" + cleanPrefix + ".js";
        // The flag check runs before the body, so a second copy in the same document logs and
        // returns. Placing the body inside a function makes its top-level var and function
        // declarations local to that function rather than window globals, and the outer try/catch
        // turns a thrown error into a console warning.
        return String.format("try{(function(){if(window.bk_js_%s){console.log('js ---- has been inject'); return;}window.bk_js_%s=true;\n%s\n%s\n}())}catch(e){console.warn(e)}",
                cleanPrefix,
                cleanPrefix,
                script,
                sourceURL);
    }

    /**
     * Public and written directly by the platform channel handler as well as through
     * setSyncInjectCorejs; false by default, so nothing is injected until the platform turns it
     * on.
     */
    public boolean syncInjectCorejs = false;

    /**
     * 更新当前链
     */
    public void updateChain(String chain) {
        if (!syncInjectCorejs) {
            return;
        }
        // Only records the chain; scripts already registered on existing WebViews are not changed.
        this.currentChain = chain;
    }

    /**
     * 保存账户 JS
     */
    public void saveAccountJS(String accountJs) {
        if (!syncInjectCorejs) {
            return;
        }
        // Takes effect at the next addUserScriptsToWebView; while sync is off the new script is
        // dropped, not queued.
        this.accountJS = accountJs;
    }

    // ==================== 公开工具方法 ====================

    /**
     * 获取所有预加载的 JavaScript 内容
     */
    public Map<String, String> getAllJavaScriptContent() {
        // Returns a copy so callers cannot add or remove entries in preloadedScripts.
        return new HashMap<>(preloadedScripts);
    }

    /**
     * 获取当前链
     */
    public String getCurrentChain() {
        return currentChain;
    }

    /**
     * 检查是否已初始化
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    public boolean getSyncInjectCorejs() {
        return syncInjectCorejs;
    }

    public void setSyncInjectCorejs(boolean syncInjectCorejs) {
        this.syncInjectCorejs = syncInjectCorejs;
    }

    // ==================== 内部类：UserScript WebView 客户端 ====================

    /**
     * 降级方案的 WebViewClient 包装
     */
    private class UserScriptWebViewClient extends WebViewClient {
        /**
         * Null when the WebView had no client before; each override then uses WebViewClient's
         * default.
         */
        private final WebViewClient originalClient;
        private final String chain;

        UserScriptWebViewClient(WebViewClient originalClient, String chain) {
            this.originalClient = originalClient;
            this.chain = chain;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // When an original client exists, its method is called instead of super, not in
            // addition to it.
            if (originalClient != null) {
                originalClient.onPageStarted(view, url, favicon);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (originalClient != null) {
                // Whether the URL load is overridden is decided entirely by the original client
                // when present.
                return originalClient.shouldOverrideUrlLoading(view, url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (originalClient != null) {
                originalClient.onPageFinished(view, url);
            } else {
                super.onPageFinished(view, url);
            }
        }
    }
}
