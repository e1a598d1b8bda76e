/*
 * Sends batches of stored log text to a report endpoint over OkHttp and decides success from the
 * JSON "code" in the reply. A lazily created singleton holds one client and a cached header set.
 * Headers come either from initHttpHeaders or from buildHttpHeaders. buildHttpHeaders asks the
 * Flutter side over the plugin's method channel on the main thread, then also writes the answer
 * into the shared config model. reportLogs reads the URL and headers from the config held by
 * NetworkTrackManager and blocks until the server answers. Failures are logged and reported as
 * events rather than thrown, so callers only ever see true or false.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.http;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.NetworkTrackPlugin;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.models.ConfigModel;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.Constants;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GsonUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.MainHandler;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.StringUtils;
import com.elvishew.xlog.XLog;
import com.google.gson.reflect.TypeToken;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpManager {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private volatile static HttpManager instance;
    /**
     * Stays null if building fails; reportLogs calls initHttpClient again before each use in that
     * case.
     */
    private OkHttpClient client;
    /**
     * Written by initHttpHeaders and by the channel callback, read by reportLogs; once non-null it
     * is sent instead of the config's header map.
     */
    private Headers headers;

    private HttpManager() {
        initHttpClient();
    }

    /**
     * The outer check skips the lock after the first creation; the inner check stops two threads
     * that both saw null from creating two instances.
     */
    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化HTTP客户端
     */
    private void initHttpClient() {
        // The 30 second timeouts bound how long a synchronous reportLogs call can block its worker
        // thread; an exception is logged and leaves client null.
        try {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            XLog.e(e);
        }
    }

    /**
     * 初始化HTTP header
     *
     * @param headersMap 请求头的键值对
     */
    public void initHttpHeaders(Map<String, String> headersMap) {
        // A null or empty map leaves any previously cached headers untouched.
        if (headersMap == null || headersMap.isEmpty()) {
            return;
        }
        try {
            Headers.Builder headersBuilder = new Headers.Builder();
            for (String key : headersMap.keySet()) {
                String value = headersMap.get(key);
                // Null values are skipped because Headers.Builder rejects them; an illegal name or
                // value makes add throw, which is caught and keeps the old header set.
                if (value != null) {
                    headersBuilder.add(key, value);
                }
            }
            headers = headersBuilder.build();
        } catch (Exception e) {
            XLog.e(e);
        }
    }

    private void buildHttpHeaders() {
        // Posted to the main handler because calls on a Flutter MethodChannel must run on the
        // platform main thread; the reply arrives later, so the report that triggered this call
        // does not use the new headers.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                NetworkTrackPlugin.getChannel().invokeMethod("httpHeaders", null, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        if (result != null) {
                            try {
                                // The Dart side answers with a JSON string of header name to
                                // value, parsed with Gson into a string map.
                                Map<String, String> headersMap = GsonUtils.fromJson(String.valueOf(result), new TypeToken<Map<String, String>>() {
                                }.getType());
                                if (headersMap != null) {
                                    if (NetworkTrackManager.getInstance().getConfigModel() != null) {
                                        // Copying into the config lets later reportLogs calls pass
                                        // their check on configModel.getHeaders().
                                        NetworkTrackManager.getInstance().getConfigModel().setHeaders(headersMap);
                                    }

                                    try {
                                        Headers.Builder headersBuilder = new Headers.Builder();
                                        for (String key : headersMap.keySet()) {
                                            String value = headersMap.get(key);
                                            if (value != null) {
                                                headersBuilder.add(key, value);
                                            }
                                        }
                                        headers = headersBuilder.build();
                                    } catch (Exception e) {
                                        XLog.e(e);
                                    }
                                }
                            } catch (Exception e) {
                                XLog.e(e);
                            }
                        }
                    }

                    // Errors and a missing Dart handler are ignored; headers stay as they were and
                    // the next report that lacks them asks again.
                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                    }

                    @Override
                    public void notImplemented() {
                    }
                });
            }
        });
    }

    /**
     * 上报日志，这里需要判断返回code信息
     *
     * @param jsonContent JSON字符串
     * @return true：上报成功；false：上报失败
     */
    public boolean reportLogs(String jsonContent) {
        if (client == null) {
            initHttpClient();
        }
        try {
            String reportUrl = getReportUrl();
            if (StringUtils.isBlank(reportUrl)) {
                MainHandler.getInstance().printLog("------httpTrack: 上报任务，调用接口失败，reportUrl 为空");
                return false;
            }

            ConfigModel configModel = NetworkTrackManager.getInstance().getConfigModel();
            // 构建请求体
            RequestBody requestBody = RequestBody.create(jsonContent, Constants.Http.MEDIA_TYPE_PLAIN);
            Request.Builder reqBuilder = new Request.Builder()
                    .url(reportUrl)
                    .post(requestBody);
            // Three cases: config headers exist and a cached set exists, so the cached set is
            // used; config headers exist but none are cached, so a fetch starts and the config
            // values are copied for this request; the config has no headers, so a fetch starts and
            // this report fails.
            if (configModel != null && configModel.getHeaders() != null && !configModel.getHeaders().isEmpty()) {
                // 请求头
                if (headers != null) {
                    // headers() replaces every header already on the builder with the cached set.
                    reqBuilder = reqBuilder.headers(headers);
                } else {
                    if (configModel.getHeaders() != null && !configModel.getHeaders().isEmpty()) {
                        // 异步获取请求头
                        buildHttpHeaders();

                        // 用户配置的 Headers
                        Map<String, String> headersMap = configModel.getHeaders();
                        if (headersMap.isEmpty()) {
                            Map<String, Object> params = new HashMap<>(3);
                            params.put("content", "header is empty");
                            NetworkTrackManager.getInstance().reportEvent("b13568", "bk_app_interface_request_header_empty_sys", params);
                        }
                        for (String key : configModel.getHeaders().keySet()) {
                            String value = headersMap.get(key);
                            if (value != null) {
                                reqBuilder.addHeader(key, value);
                            }
                        }
                    }
                }
            } else {
                // 异步获取请求头
                buildHttpHeaders();

                // Returning false makes ReportTask stop its loop, so the rows stay unreported
                // until a later run, by which time the fetch may have filled the config.
                MainHandler.getInstance().printLog("------httpTrack: 上报任务，调用接口失败，headers 为空");
                return false;
            }

            // 构建完整请求
            Request request = reqBuilder.build();

            // 发送请求
            try (Response response = client.newCall(request).execute()) {
                // Success needs a 2xx status, a non-blank body and a "code" of "00000"; a missing
                // code reads as "-1". For example {"code":"00000"} gives true and {"msg":"ok"}
                // gives false, while a non-JSON body makes JSONObject throw into the catch below.
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    if (StringUtils.isBlank(responseBody) || responseBody.trim().isEmpty()) {
                        return false;
                    }

                    String code = new JSONObject(responseBody).optString("code", "-1");
                    return "00000".equals(code);
                }

                return false;
            }
        } catch (Exception e) {
            // Network, timeout and parse errors all end here; the error text is sent as an event
            // before false is returned.
            XLog.e(e);

            // 上报事件
            Map<String, Object> params = new HashMap<>(3);
            params.put("content", e.toString());
            NetworkTrackManager.getInstance().reportEvent(

                    "b13569", "bk_app_interface_request_error_sys", params);
        }

        return false;
    }

    /**
     * 获取上报地址
     *
     * @return 上报地址
     */
    private String getReportUrl() {
        // The configured URL wins; the built-in endpoint is used when there is no config or its
        // URL is blank.
        String url = null;
        ConfigModel configModel = NetworkTrackManager.getInstance().getConfigModel();
        if (configModel != null) {
            url = configModel.getReportUrl();
        }
        if (StringUtils.isBlank(url)) {
            url = "https://api-data.example/log/pivot/report_app_metrics";
        }

        return url;
    }
}
