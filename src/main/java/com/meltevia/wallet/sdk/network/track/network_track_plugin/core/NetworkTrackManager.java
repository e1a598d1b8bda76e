/*
 * Process-wide singleton holding the configuration, application context and method channel given
 * by the plugin's init call, and using them in two directions. Submitted write, report and clean
 * work is wrapped in task objects and queued through ThreadPoolManager.executeSerialTask. Calls
 * back to Dart, which fetch the encryption key, print logs and report events, are posted through
 * MainHandler before invoking the channel. Until init has run, every submit and callback method
 * returns without doing anything.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.http.HttpManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.models.ConfigModel;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.tasks.CleanTask;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.tasks.ReportTask;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.tasks.WriteLogsTask;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.thread.ThreadPoolManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GsonUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.MainHandler;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.StringUtils;
import com.elvishew.xlog.XLog;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkTrackManager {
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile NetworkTrackManager networkTrackManager;

    private ConfigModel configModel;
    private Context mContext;
    private MethodChannel methodChannel;

    private NetworkTrackManager() {
    }

    /**
     * The unsynchronised check avoids taking the lock once the instance exists. The second check
     * inside the lock stops two racing threads from each creating an instance.
     */
    public static NetworkTrackManager getInstance() {
        if (networkTrackManager == null) {
            synchronized (NetworkTrackManager.class) {
                if (networkTrackManager == null) {
                    networkTrackManager = new NetworkTrackManager();
                }
            }
        }
        return networkTrackManager;
    }

    /**
     * Only the activity's application context is kept, so the singleton does not hold on to the
     * activity. A null json leaves the previous config and HTTP headers in place. A second init
     * replaces the channel, context and config.
     */
    public void init(MethodChannel channel, Context activity, String json) {
        this.mContext = activity.getApplicationContext();
        this.methodChannel = channel;
        if (json != null) {
            configModel = GsonUtils.fromJson(json, ConfigModel.class);
            HttpManager.getInstance().initHttpHeaders(configModel.getHeaders());
        }
    }

    public ConfigModel getConfigModel() {
        return configModel;
    }

    public Context getContext() {
        return mContext;
    }

    public void submitWriteLogsTask(String logsJson) {
        if (mContext == null) {
            return;
        }
        ThreadPoolManager.executeSerialTask(new WriteLogsTask(mContext.getApplicationContext(), logsJson));
    }

    public void submitReportLogTask(List<Integer> types) {
        if (mContext == null) {
            return;
        }
        ThreadPoolManager.executeSerialTask(new ReportTask(mContext.getApplicationContext(), types));
    }

    public void submitCleanTask(List<Integer> types) {
        if (mContext == null) {
            return;
        }
        ThreadPoolManager.executeSerialTask(new CleanTask(mContext.getApplicationContext(), types));
    }

    /**
     * Asks the Dart side for the key asynchronously and returns nothing. The reply arrives later,
     * and only a non-blank string overwrites the key in configModel, so callers read it through
     * getConfigModel afterwards. Error and notImplemented replies leave the previous key in place.
     */
    public void getEncryptKey() {
        if (methodChannel == null) {
            return;
        }
        // Flutter requires invokeMethod to be called on the platform thread, which is why each
        // call back to Dart is posted through MainHandler instead of being invoked directly.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (methodChannel != null) {
                        methodChannel.invokeMethod("getNetworkTrackEncryptKey", null, new MethodChannel.Result() {
                            @Override
                            public void success(@Nullable Object o) {
                                if (o != null) {
                                    try {
                                        String encryptKey = String.valueOf(o);
                                        if (StringUtils.isNotBlank(encryptKey)) {
                                            configModel.setEncryptKey(encryptKey);
                                        }
                                    } catch (Exception e) {
                                        XLog.e(e);
                                    }
                                }
                            }

                            @Override
                            public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

                            }

                            @Override
                            public void notImplemented() {

                            }
                        });
                    }
                } catch (Exception e) {
                    XLog.e(e);
                }
            }
        });
    }

    public void printLog(String content) {
        if (methodChannel == null) {
            return;
        }
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (methodChannel != null) {
                    try {
                        methodChannel.invokeMethod("printLog", content);
                    } catch (Exception e) {
                        XLog.e(e);
                    }
                }
            }
        });
    }

    public void reportEvent(String eventId, String eventName, Map<String, Object> ext) {
        if (methodChannel == null) {
            return;
        }
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (methodChannel != null) {
                    try {
                        // A blank id or name drops the event inside the runnable, after the post,
                        // so the caller gets no signal.
                        if (StringUtils.isBlank(eventId) || StringUtils.isBlank(eventName)) {
                            return;
                        }
                        // The three entries are sent as one JSON string, not as a map. For
                        // example, "e1", "login" and {ms=120} become a single string carrying
                        // eventId, eventName and eventExtMap.
                        Map<String, Object> params = new HashMap<>(5);
                        params.put("eventId", eventId);
                        params.put("eventName", eventName);
                        params.put("eventExtMap", ext);
                        String result = GsonUtils.toJson(params);
                        methodChannel.invokeMethod("reportEvent", result);
                    } catch (Exception e) {
                        XLog.e(e);
                    }
                }
            }
        });
    }
}
