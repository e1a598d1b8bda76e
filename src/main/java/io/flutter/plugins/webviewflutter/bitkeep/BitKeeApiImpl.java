/*
 * Connects Flutter and the native side over one MethodChannel. setup registers the channel and a
 * handler that dispatches incoming method names to the offline cache manager, the script manager's
 * sync flag and account script, and the URL collection switch, answering each call with a boolean.
 * Outgoing events go through call, which posts every send to the main thread. The channel, the
 * handler and the collection state are static, so setup must run before anything is sent; before
 * that, call returns without sending.
 */
package io.flutter.plugins.webviewflutter.bitkeep;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.webkit.WebViewFeature;

import com.elvishew.xlog.XLog;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.webviewflutter.BKAndroidUserScriptManager;
import io.flutter.plugins.webviewflutter.bitkeep.web.caches.WebCacheManager;
import io.flutter.plugins.webviewflutter.bitkeep.web.caches.utils.GsonUtils;
import io.flutter.plugins.webviewflutter.bitkeep.web.caches.utils.LogUtils;
import io.flutter.plugins.webviewflutter.bitkeep.web.caches.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MelteVia 平台接口实现
 * <p>
 * 提供 WebView 与原生平台之间的通信通道，包括事件回调、JS 注入控制、网络拦截等功能。
 */
public class BitKeeApiImpl {
    private static MethodChannel channel;
    /**
     * Keys already reported by sendOnInjectJSEvent; it is private and never cleared here, so each
     * key is reported at most once per process.
     */
    private static Map<String, Boolean> injectedJSMap = new HashMap<>();
    /**
     * Main-looper handler used by call so that channel sends always happen on the main thread.
     */
    private static Handler mHandler;
    /**
     * Read by InterceptUtils.interceptUrl to decide whether any request recording happens;
     * openCollect sets it true.
     */
    public static boolean collectNetUrl = false;
    /**
     * Exact URL strings that interceptUrl treats as intercepted; each openCollect appends without
     * removing duplicates, so repeated calls can list a URL more than once.
     */
    public static List<String> interceptUrls = new ArrayList<>();

    /**
     * 初始化 MelteVia 平台通道
     *
     * @param binaryMessenger Flutter 消息传输器
     */
    public static void setup(BinaryMessenger binaryMessenger) {

        // The channel name must match the one used on the Dart side, or no calls arrive in either
        // direction.
        channel = new MethodChannel(binaryMessenger, "dev.flutter.meltevia.plugin.channel");

        channel.setMethodCallHandler((call, result) -> {
            // Compared case-sensitively, unlike the other method names, which use
            // equalsIgnoreCase.
            if ("openCollect".equals(call.method)) {
                Log.d("---openCollect", "打开 日志收集系统");
                // Expects a map argument whose "data" entry is a list of URL strings; a missing or
                // empty list still turns collection on.
                List<String> urls = call.argument("data");
                if (urls != null && !urls.isEmpty()) {
                    interceptUrls.addAll(urls);
                    Log.d("---openCollect", "拦截长度 " + interceptUrls.size());
                }
                collectNetUrl = true;
                result.success(true);
                return;
            }

            if ("offlineInit".equalsIgnoreCase(call.method)) {
                // Offline init and the calls after it answer false when the helper catches an
                // error or rejects its argument.
                boolean isSuccess = onOfflineResourceInit(call);
                result.success(isSuccess);
                return;
            }


            if ("initOfflineBasicInfo".equalsIgnoreCase(call.method)) {
                boolean isSuccess = onOfflineResourceInitBasicInfo(call);
                result.success(isSuccess);
                return;
            }

            if ("stopOffline".equalsIgnoreCase(call.method)) {
                boolean isSuccess = stopOffline(call);
                result.success(isSuccess);
                return;
            }

            if ("restart".equalsIgnoreCase(call.method)) {
                boolean isSuccess = restart(call);
                result.success(isSuccess);
                return;
            }

            if ("setupInterceptWebView".equalsIgnoreCase(call.method)) {
                boolean isSuccess = setupInterceptWebView(call);
                result.success(isSuccess);
                return;
            }

            if ("getOfflineReadyStatus".equalsIgnoreCase(call.method)) {
                // 获取当前 离线资源是否ready
                boolean isReady = getOfflineReadyStatus(call);
                result.success(isReady);
                return;
            }

            // 是否开启 js 同步注入
            if ("setSyncInjectCoreJSState".equalsIgnoreCase(call.method)) {
                boolean isSuccess = setSyncInjectCoreJSState(call);
                result.success(isSuccess);
                return;
            }

            // 不支持，固定返回 false
            if ("setInjectJSState".equalsIgnoreCase(call.method)) {
                result.success(false);
                return;
            }

            if ("isSupportWebviewSyncInject".equalsIgnoreCase(call.method)) {
                // The same feature check the script manager uses to pick document-start injection
                // over the client-wrapping path.
                boolean isSupport = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
                result.success(isSupport);
                return;
            }

            if ("syncWalletAccount".equalsIgnoreCase(call.method)) {
                // The raw argument is cast to String and used as the account script text.
                boolean isSuccess = syncWalletAccount((String) call.arguments);
                result.success(isSuccess);
                return;
            }

            // Any method name not matched above is answered with true.
            result.success(true);
        });

        // 转发主线程
        mHandler = new Handler(Looper.getMainLooper());
    }

    // 发送 js 注入进度给 平台，每个 key 只发送一次
    public static void sendOnInjectJSEvent(String key, String type, Long period) {
        try {
            if (null == channel || null == injectedJSMap) {
                return;
            }
            // Skips only when the key is present with value true; get is unboxed, which is why
            // containsKey is checked first.
            if (injectedJSMap.containsKey(key) && injectedJSMap.get(key)) {
                return;
            }
            Map<String, Object> data = new HashMap<>(2);
            data.put("type", type);
            data.put("period", period);
            call("onInjectJS", data);
            // The key is marked once the send is queued, so a failure when the queued send later
            // runs still counts as reported.
            injectedJSMap.put(key, true);
        } catch (Exception e) {
            Log.e("---tag", e.toString());
        }
    }

    // 发送 拦截 线上请求事件 给 平台
    public static void sendOnInterceptEvent(String data) {
        try {
            if (null == channel || null == data) {
                return;
            }

            Map<String, String> params = new HashMap<>(2);
            params.put("data", data);
            // The payload is a map with a single "data" entry holding the text.
            call("onInterceptUrl", params);
        } catch (Exception e) {
            Log.e("---tag", e.toString());
        }
    }

    // 通知 平台 关闭当前 webView
    public static void onCloseWindow() {
        call("onCloseWindow", null);
    }

    // 通知 平台 离线资源以打开
    public static void onOfflineStatusOpen() {
        call("onOfflineStatusOpen", true);
    }

    /**
     * 上报事件到客户端
     */
    public static void reportEvent(String eventId, String eventName, Map<String, Object> extMap) {
        // Events missing an id or a name are dropped without any report.
        if (StringUtils.isBlank(eventId) || StringUtils.isBlank(eventName)) {
            return;
        }

        try {
            Map<String, Object> data = new HashMap<>();
            data.put("eventId", eventId);
            data.put("eventName", eventName);
            if(extMap != null && !extMap.isEmpty()){
                // eventExtMap is added only when there is something in it, so Flutter sees no key
                // rather than an empty map.
                data.put("eventExtMap", extMap);
            }
            String jsonString = GsonUtils.toJson(data);
            // Sent as one JSON string rather than a map, so the Dart side must decode it.
            call("reportEvent", jsonString);
        } catch (Exception e) {
            XLog.e(e);
        }
    }


    /** 客户端打印日志
     * @param message 日志内容
     */
    public static void consoleLog(String message) {
        try {
            call("consoleLog", message);
        } catch (Exception e) {
            XLog.e(e);
        }
    }


    /**
     * 通用调用平台方法
     */
    public static void call(String methodName, Object arg) {
        // Before setup the channel is null and the event is dropped.
        if (null == channel) {
            return;
        }
        // 转发主线程
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null == channel) {
                        return;
                    }
                    // No result callback is passed, so any reply from Dart is ignored; running on
                    // the main looper satisfies Flutter's rule that platform channel calls happen
                    // on the platform thread.
                    channel.invokeMethod(methodName, arg);
                } catch (Exception e) {
                    Log.e("---tag", e.toString());
                }
            }
        });
    }

    /**
     * 初始化离线资源模块
     * <p>
     * 调用 WebCacheManager 初始化离线资源。
     * </p>
     *
     * @return true 表示初始化成功，false 表示初始化失败
     */
    private static boolean onOfflineResourceInit(MethodCall call) {
        try {
            if (call == null || call.arguments == null) {
                return false;
            }
            // A non-String argument throws ClassCastException, which is caught, so the call
            // answers false.
            String data = (String) call.arguments;
            if (StringUtils.isBlank(data)) {
                return false;
            }

            // true only means init returned without throwing.
            WebCacheManager.getInstance().init(data);

            return true;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

    private static boolean onOfflineResourceInitBasicInfo(MethodCall call) {
        try {
            if (call == null || call.arguments == null) {
                return false;
            }
            String data = (String) call.arguments;
            if (StringUtils.isBlank(data)) {
                return false;
            }

            // Same argument rules as offline init, passed to initBasicInfo instead.
            WebCacheManager.getInstance().initBasicInfo(data);

            return true;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

    private static boolean stopOffline(MethodCall call) {
        try {
            WebCacheManager.getInstance().stopOffline();
            return true;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

    private static boolean restart(MethodCall call) {
        try {
            WebCacheManager.getInstance().restart();
            return true;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

    private static boolean setupInterceptWebView(MethodCall call) {
        try {
            if (call.arguments == null) {
                return false;
            }
            // Expects an Integer: 1 gives true and any other number false; a Boolean or other type
            // throws ClassCastException, caught below, and answers false.
            boolean isIntercept = (Integer) call.arguments == 1;

            WebCacheManager.setInterceptWebView(isIntercept);

            return true;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

    private static boolean getOfflineReadyStatus(MethodCall call) {
        try {
            // Exceptions answer false, the same as not ready.
            return WebCacheManager.getInstance().isReady();
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

    private static boolean setSyncInjectCoreJSState(MethodCall call) {
        try {
            if (call.arguments == null) {
                return false;
            }
            // Same Integer convention: 1 turns sync injection on, any other number turns it off.
            boolean isInject = (Integer) call.arguments == 1;
            // Writes the shared manager's public field directly; later addUserScriptsToWebView,
            // updateChain and saveAccountJS calls obey the new value.
            BKAndroidUserScriptManager.getInstance().syncInjectCorejs = isInject;

            return true;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

    private static boolean syncWalletAccount(String data) {
        try {
            // Answers true even when the manager drops the script because sync injection is off.
            BKAndroidUserScriptManager.getInstance().saveAccountJS(data);

            return true;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

}
