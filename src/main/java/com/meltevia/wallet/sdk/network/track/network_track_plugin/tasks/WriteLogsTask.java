/*
 * Stores log records sent from Flutter in the local database. The input is a JSON array of
 * strings, and each string is itself a JSON object. Every object that parses becomes a new Logs
 * row, and all rows go in with one batch insert. Bad items are skipped one by one. A failure of
 * the whole parse or of the insert is logged and reported as an event carrying the batch size.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.tasks;

import android.content.Context;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.AppDatabase;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.Logs;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GsonUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.StringUtils;
import com.elvishew.xlog.XLog;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class WriteLogsTask implements Runnable {

    private final Context context;
    private final String logs;

    public WriteLogsTask(Context context, String logs) {
        this.context = context;
        this.logs = logs;
    }

    @Override
    public void run() {
        // Holds the number of rows being inserted; it stays 0 when failure comes before the
        // insert, so an unparsable outer array reports index 0.
        int index = 0;
        try {
            if (!StringUtils.isBlank(logs)) {
                XLog.d("收到来自Flutter的日志上报：" + logs);
                // Input that is not a JSON array of strings makes Gson throw, which falls to the
                // outer catch and is reported as a write failure.
                List<String> items = GsonUtils.fromJson(logs, new TypeToken<List<String>>() {
                }.getType());
                if (items == null || items.isEmpty()) {
                    return;
                }

                List<Logs> data = new ArrayList<>();
                for (String item : items) {

                    // 判空
                    if (StringUtils.isBlank(item)) {
                        continue;
                    }

                    Logs logInfo = null;
                    try {
                        // JSON数据转换
                        JSONObject jsonObject = new JSONObject(item);
                        // Each row gets a fresh random UUID string, the current time and the
                        // item's data_type, which is 0 when the key is missing or not a number.
                        // The untouched item text is stored along with them, and ReportTask later
                        // parses it again.
                        logInfo = new Logs(
                                UUID.randomUUID().toString(),
                                new Date(),
                                jsonObject.optInt("data_type", 0),
                                item,
                                0,
                                null,
                                "",
                                "",
                                ""
                        );
                    } catch (Exception e) {
                        XLog.e(e);
                    }

                    if (logInfo != null) {
                        data.add(logInfo);
                    }
                }

                if (data.isEmpty()) {
                    return;
                }

                // 批量写入数据库
                index = data.size();
                AppDatabase.getInstance(context).logsDao().insertAll(data);
            }
        } catch (Throwable e) {
            XLog.e(e);

            // 数据写入失败
            Map<String, Object> params = new HashMap<>(3);
            params.put("content", e.toString());
            params.put("index", index);
            NetworkTrackManager.getInstance().reportEvent(

                    "b13565", "bk_app_write_to_database_error_sys", params);
        }
    }
}
