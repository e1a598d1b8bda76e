/*
 * Records and reports network requests made by a WebView while collection is on. interceptUrl
 * adds, per WebviewData, each request URL whose host differs from the page host, and tells the
 * caller whether that URL is on the list set through openCollect. uploadData debounces reporting
 * with a 5-second Timer; the timer task sends the collected data and clears the list. Adding and
 * reporting both lock on the target_urls list itself, so a URL arriving during a report is added
 * after the clear.
 */
package io.flutter.plugins.webviewflutter.bitkeep;

import android.util.Log;
import android.webkit.WebResourceRequest;

import io.flutter.plugins.webviewflutter.model.TimerModel;
import io.flutter.plugins.webviewflutter.model.WebviewData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InterceptUtils {

    public static List<String> interceptUrls = new ArrayList<>();

    /**
     * Returns false whenever collection is off, the URL is null, or anything throws; true only for
     * listed URLs.
     */
    public static boolean interceptUrl(WebviewData webviewData, WebResourceRequest request) {
        if (BitKeeApiImpl.collectNetUrl && request.getUrl() != null) {
            try {
                if (webviewData != null) {
                    String requestCurrentHostUrl = getCurrentHostUrl(request.getUrl().toString());
                    if (!webviewData.host_url.equals(requestCurrentHostUrl)) {
                        String requestUrl = request.getUrl().toString();
                        synchronized (webviewData.target_urls) {
                            // The contains check keeps each URL once per report.
                            if (!webviewData.target_urls.contains(requestUrl)) {
                                webviewData.target_urls.add(requestUrl);
                            }
                        }
                    }
                }
                // Matching is on the full URL string, so a different query string or fragment does
                // not match.
                if(BitKeeApiImpl.interceptUrls != null && !BitKeeApiImpl.interceptUrls.isEmpty()
                && BitKeeApiImpl.interceptUrls.contains(request.getUrl().toString())
                ){
                    Log.v("interceptUrls", "url: " + request.getUrl().toString());
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static String getCurrentHostUrl(String urlString) {
        // 如果地址以 http 开头, 尝试获取 host
        if (urlString != null && urlString.length() != 0 && urlString.startsWith("http")) {
            try {
                URL url = new URL(urlString);
                return url.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return "";
    }


    // 取消上一个计时器，5 秒后上报收集到的请求地址
    public static TimerModel uploadData(WebviewData webviewData, TimerModel lastTimer) {

        // With nothing collected, the earlier pending timer is returned untouched and keeps
        // running.
        if (webviewData == null || webviewData.target_urls.isEmpty()) {
            return lastTimer;
        }

        // This makes reporting a debounce: calls at 0 s and 3 s cancel the first timer, and the
        // report goes out at 8 s.
        if (lastTimer != null) {
            //如果有timer，及时取消，避免执行
            // 取消上一个计时测器
            cancelExistingTimerTask(lastTimer.timerTask, lastTimer.timer);
        }

        //开启新timer
        Timer currentTimer = new Timer();

        // 创建新的计时器任务
        TimerTask currentTimerTask = createTimerTask(webviewData, currentTimer);
        // The caller must keep this model and pass it to the next call, or the old timer cannot be
        // cancelled.
        TimerModel tModel = new TimerModel(currentTimerTask, currentTimer);
        // 开始计时
        currentTimer.schedule(currentTimerTask, 1000 * 5);

        return tModel;
    }

    private static TimerTask createTimerTask(WebviewData webviewData, Timer timer) {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    synchronized (webviewData.target_urls) { // 加锁是为了确保内部操作的同步
                        // Sends the whole webviewData text, then empties the list so the next
                        // report starts fresh; no URL can be added in between.
                        BitKeeApiImpl.sendOnInterceptEvent(webviewData.toString());

                        // 取消计时器
                        cancelExistingTimerTask(this, timer);

                        webviewData.target_urls.clear();
                    }
                } catch (Exception e) {
                    // 忽略错误
                }
            }
        };
    }

    // 取消当前正在执行的计时器任务
    private static void cancelExistingTimerTask(TimerTask timerTask, Timer timer) {
        if (timerTask != null) {
            timerTask.cancel();
        }

        if (timer != null) {
            timer.cancel();
        }
    }



}
