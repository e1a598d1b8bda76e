/*
 * Robolectric tests check how WebViewPools and BKAndroidUserScriptManager choose chain scripts and
 * inject them into a web view that ExampleHost supplies. inject() stores a page request's chain
 * with saveChainFromHeader, runs injectJS for the URL and reduces each evaluated script to its
 * guard name with ExampleHost.guard, so the tests compare lists of names. Both objects are
 * singletons that outlive a test, so setUp clears the account script and tearDown turns the sync
 * switch off again.
 */
package io.flutter.plugins.webviewflutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewFeature;

import com.meltevia.example.ExampleHost;

import io.flutter.plugins.webviewflutter.pools.WebViewPools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ScriptInjectionTest {
    private final ExampleHost host = new ExampleHost();
    private final WebViewPools pools = WebViewPools.getInstance();
    private final BKAndroidUserScriptManager manager = BKAndroidUserScriptManager.getInstance();

    @Before
    public void setUp() throws Exception {
        host.start();
        // A test sets the account script, and the singleton would carry it into the next test.
        pools.setAccountJs(null);
        host.preload();
    }

    @After
    public void tearDown() {
        manager.setSyncInjectCorejs(false);
    }

    private List<String> inject(String url, String chain) {
        // Cleared first so that only the scripts evaluated by this call are returned.
        host.evaluated.clear();
        pools.saveChainFromHeader(ExampleHost.pageRequest(url, chain));
        pools.injectJS(host.webView(), url);
        List<String> guards = new ArrayList<>();
        for (String script : host.evaluated) {
            guards.add(ExampleHost.guard(script));
        }
        return guards;
    }

    @Test
    public void getJSContentLoadsAssetsEchoesScriptTextAndSavesTheAccount() {
        AtomicReference<String> content = new AtomicReference<>();
        // The INJECT_JS_TRX key loads asset text ending in its marker line. Plain script text
        // comes back unchanged, an account assignment is also stored as the account script, and
        // blank input never calls back, so "untouched" stays.
        pools.getJSContent(WebViewPools.INJECT_JS_TRX, host.activity.getAssets(), content::set);
        assertTrue(content.get(), content.get().endsWith("*/\nwindow.__inject_trx = true;\n"));
        pools.getJSContent("var a = 1", host.activity.getAssets(), content::set);
        assertEquals("var a = 1", content.get());
        pools.getJSContent("window.__melteviaAccount = {}", host.activity.getAssets(), content::set);
        assertEquals("window.__melteviaAccount = {}", pools.getAccountJs());
        content.set("untouched");
        pools.getJSContent(" ", host.activity.getAssets(), content::set);
        assertEquals("untouched", content.get());
    }

    @Test
    public void injectJSEvaluatesTheScriptsOfTheChain() {
        assertEquals(Arrays.asList("bk_js_injectJS4All", "bk_js_injectJS4TRX"), inject("https://a.example/", "TRX"));
        assertTrue(host.evaluated.get(0).startsWith("try{(function(){if(window.bk_js_injectJS4All){"));
        // A null chain reuses the chain saved by the previous request, TRX, so the same two
        // scripts run.
        assertEquals(Arrays.asList("bk_js_injectJS4All", "bk_js_injectJS4TRX"), inject("https://a.example/next", null));
        // "all" gives five scripts, "movement_testnet" gives All plus APT, "sol" gives All only,
        // and the local core.html file URL gets no script at all.
        assertEquals(Arrays.asList("bk_js_injectJS4All", "bk_js_injectJS4TRX", "bk_js_injectJS4VS", "bk_js_injectJS4KHT",
                "bk_js_injectJS4APT"), inject("https://a.example/", "all"));
        assertEquals(Arrays.asList("bk_js_injectJS4All", "bk_js_injectJS4APT"), inject("https://a.example/", "movement_testnet"));
        assertEquals(Collections.singletonList("bk_js_injectJS4All"), inject("https://a.example/", "sol"));
        assertEquals(Collections.emptyList(), inject("file:///app/assets/chain/core.html", "all"));
        pools.setAccountJs("window.__melteviaAccount = 1");
        manager.setSyncInjectCorejs(true);
        // With an account script and sync on, the account script runs first and only the All
        // script follows; the TRX script is left out even for "trx".
        assertEquals(Arrays.asList("__melteviaAccount", "bk_js_injectJS4All"), inject("https://a.example/", "trx"));
    }

    @Test
    public void documentStartInjectionFollowsTheSyncSwitch() {
        assertTrue(manager.isInitialized());
        // Six scripts are loaded at start-up, and the injectJS4All entry ends with its marker
        // line.
        assertEquals(6, manager.getAllJavaScriptContent().size());
        assertTrue(manager.getAllJavaScriptContent().get("injectJS4All").endsWith("*/\nwindow.__inject_all = true;\n"));
        WebView webView = new WebView(host.activity);
        WebViewClient client = new WebViewClient();
        webView.setWebViewClient(client);
        manager.updateChain("trx");
        manager.saveAccountJS("window.__melteviaAccount = 2");
        // While sync is off, updateChain does not store the chain and addUserScriptsToWebView
        // leaves the web view's client as it was.
        manager.addUserScriptsToWebView(webView, "trx");
        assertSame(client, webView.getWebViewClient());
        assertNull(manager.getCurrentChain());

        manager.setSyncInjectCorejs(true);
        manager.updateChain("vs");
        assertEquals("vs", manager.getCurrentChain());
        // With sync on, the chain passed here replaces the one set by updateChain just before.
        manager.addUserScriptsToWebView(webView, "trx");
        assertEquals("trx", manager.getCurrentChain());
        // Without document-start support (as under Robolectric) the client is wrapped instead.
        assertEquals(WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT), webView.getWebViewClient() == client);
    }
}
