/*
 * Flutter plugin exposing a method channel through which Dart code sets up tracking config, queues
 * log writing, reporting and cleaning tasks, and asks whether the device uses a proxy.
 * onAttachedToEngine runs first: it creates the channel, stores the application context,
 * configures XLog and registers an app lifecycle observer. Incoming calls are routed by name to
 * handlers that check the argument and forward to the NetworkTrackManager singleton. Each handler
 * answers the Dart side at once, before any queued work runs. The current activity is held weakly
 * from the ActivityAware callbacks and is read by the "init" call.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.lifecycle.AppLifecycleObserver;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.NetworkUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.StringUtils;
import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.XLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.List;

public class NetworkTrackPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, Application.ActivityLifecycleCallbacks {
    /**
     * Static so getChannel can give other classes the most recently attached engine's channel,
     * while engineChannel keeps this instance's own channel for detaching.
     */
    private static MethodChannel channel;
    private MethodChannel engineChannel;
    private Context mContext;
    private AppLifecycleObserver appLifecycleObserver;
    /**
     * Held weakly so the plugin does not keep a destroyed activity alive; it is set on attach and
     * reattach and cleared on detach.
     */
    private WeakReference<Activity> mActivityRef;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = engineChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.meltevia.wallet.sdk.track.network_track_plugin");
        channel.setMethodCallHandler(this);
        init(flutterPluginBinding);
    }

    public static MethodChannel getChannel() {
        return channel;
    }

    private void init(@NonNull FlutterPluginBinding flutterPluginBinding) {
        mContext = flutterPluginBinding.getApplicationContext();
        // A level of Integer.MAX_VALUE sits above XLog's ordinary levels, so messages at those
        // levels are filtered out.
        XLog.init(new LogConfiguration.Builder()
                .tag("network_track").logLevel(Integer.MAX_VALUE)
                .build());
        appLifecycleObserver = new AppLifecycleObserver();
        // The observer is registered on the process-wide lifecycle, so onDetachedFromEngine must
        // remove it or it would keep receiving foreground and background events after the engine
        // is gone.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        onMethodCallIn(call, result);
    }

    private void onMethodCallIn(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Dispatches by method name. Unknown names get notImplemented, which the Dart caller sees
        // as a MissingPluginException.
        switch (call.method) {
            case "init":
                init(call.arguments, result);
                break;
            case "startCleanTask":
                submitCleanTask(call.arguments, result);
                break;
            case "startReportTask":
                submitReportTask(call.arguments, result);
                break;
            case "writeLogs":
                writeLogs(call.arguments, result);
                break;
            case "queryProxyStatus":
                queryProxyStatus(call.arguments, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Expects a JSON configuration string. String.valueOf turns any other argument into its
     * toString form, and blank text is rejected before the manager parses it. It reads the
     * activity captured by onAttachedToActivity, so Dart calls "init" after the plugin is attached
     * to an activity. Any exception thrown during initialisation is reported as the same "-1"
     * error.
     */
    private void init(Object arguments, MethodChannel.Result result) {
        if (arguments == null) {
            result.error("-1", "argument is now allow null.", null);
            return;
        }
        try {
            String json = String.valueOf(arguments);
            if (StringUtils.isBlank(json)) {
                result.error("-1", "logs init failed.", null);
                return;
            }
            NetworkTrackManager.getInstance().init(channel, mActivityRef.get(), json);
            result.success(true);
        } catch (Exception e) {
            XLog.e(e);
            result.error("-1", "logs init failed.", null);
        }
    }

    private void writeLogs(Object arguments, MethodChannel.Result result) {
        if (arguments == null) {
            result.error("-1", "argument is now allow null.", null);
            return;
        }
        String json = String.valueOf(arguments);
        // The JSON is only queued, so success(true) means the task was handed over, not written.
        // Before "init" has run, the manager ignores the call, yet true is still returned.
        NetworkTrackManager.getInstance().submitWriteLogsTask(json);
        result.success(true);
    }

    private void submitReportTask(Object arguments, MethodChannel.Result result) {
        List<Integer> types = null;
        try {
            // A list argument is used as the task types. Any other value, including null, is
            // passed on as null. The cast is unchecked, so element types are not verified here.
            if (arguments != null && arguments instanceof List) {
                types = (List<Integer>) arguments;
            }
        } catch (Exception e) {
            XLog.e(e);
        }
        NetworkTrackManager.getInstance().submitReportLogTask(types);
        result.success(true);
    }

    private void submitCleanTask(Object arguments, MethodChannel.Result result) {
        List<Integer> types = null;
        try {
            if (arguments != null && arguments instanceof List) {
                types = (List<Integer>) arguments;
            }
        } catch (Exception e) {
            XLog.e(e);
        }
        NetworkTrackManager.getInstance().submitCleanTask(types);
        result.success(true);
    }

    private void queryProxyStatus(Object arguments, MethodChannel.Result result) {
        // Without a context, that is before onAttachedToEngine, this answers false rather than an
        // error.
        if (mContext == null) {
            result.success(false);
            return;
        }
        boolean isProxy = NetworkUtils.isHasProxy(mContext);
        result.success(isProxy);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (appLifecycleObserver != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(appLifecycleObserver);
        }
        // Only this engine's channel loses its handler; the static channel field keeps its value,
        // so getChannel still returns it.
        engineChannel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        mActivityRef = new WeakReference<>(activityPluginBinding.getActivity());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // clear empties the existing reference instead of replacing it, so later get() calls
        // return null rather than the detached activity.
        mActivityRef.clear();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        mActivityRef = new WeakReference<>(activityPluginBinding.getActivity());
    }

    @Override
    public void onDetachedFromActivity() {
        mActivityRef.clear();
    }

    /**
     * The Application.ActivityLifecycleCallbacks methods all do nothing; activity tracking comes
     * from the ActivityAware methods above.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
