/*
 * Deletes rows from the local log database in two independent steps. The first removes rows
 * already marked as reported, limited to the given data types when a list was passed. The second
 * removes rows older than the retention window. Each step has its own catch, so a failure in the
 * first still lets the second run, and each failure is sent as its own event.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.tasks;

import android.content.Context;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.AppDatabase;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.dao.LogsDao;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.models.ConfigModel;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.DateUtils;
import com.elvishew.xlog.XLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CleanTask implements Runnable {

    private Context context;
    /**
     * Null or empty means reported rows of every data type are deleted.
     */
    private final List<Integer> dataTypes;

    public CleanTask(Context context) {
        this.context = context;
        this.dataTypes = null;
    }

    public CleanTask(Context context, List<Integer> dataTypes) {
        this.context = context;
        this.dataTypes = dataTypes;
    }

    @Override
    public void run() {
        try {
            ConfigModel configModel = NetworkTrackManager.getInstance().getConfigModel();
            // 默认保留 3 天
            Integer expire = 3;
            // Retention in days comes from the config only when it is positive; null, 0 or a
            // negative value keeps the 3-day default, and the cutoff is computed by
            // DateUtils.getZeroDateDaysAgo.
            if (configModel != null && configModel.getDataExpire() != null && configModel.getDataExpire() > 0) {
                expire = configModel.getDataExpire();
            }
            LogsDao logsDao = AppDatabase.getInstance(context).logsDao();
            try {
                if (dataTypes != null && !dataTypes.isEmpty()) {
                    logsDao.deleteAllReportedWithDataType(dataTypes);
                } else {
                    logsDao.deleteAllReported();
                }
            } catch (Exception e) {
                XLog.e(e);

                // 清理已上报数据失败
                Map<String, Object> params = new HashMap<>(3);
                params.put("content", e.toString());
                NetworkTrackManager.getInstance().reportEvent(

                        "b13571", "bk_app_clean_reported_data_error_sys", params);
            }
            try {
                logsDao.deleteAllExpired(DateUtils.getZeroDateDaysAgo(expire));
            } catch (Exception e) {
                XLog.e(e);

                // 清理过期数据失败
                Map<String, Object> params = new HashMap<>(3);
                params.put("content", e.toString());
                NetworkTrackManager.getInstance().reportEvent(

                        "b13572", "bk_app_clean_expired_data_error_sys", params);
            }
        } catch (Throwable e) {
            // Catching Throwable, including failures opening the database, keeps errors from
            // escaping into the executor thread that runs this task.
            XLog.e(e);
        }
    }
}
