/*
 * Uploads unreported log rows page by page until none remain or a step fails. For each page, every
 * stored content string is parsed into a map. The maps are joined into one JSON array, gzipped and
 * AES-encrypted when the config asks, and sent through HttpManager.reportLogs, after which the
 * page's ids are marked reported. Every exit from the loop queues a CleanTask on the serial
 * executor, so cleanup follows each upload attempt. Only a missing config or an uncaught throwable
 * skip it.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.tasks;

import android.content.Context;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.AppDatabase;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.Logs;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.dao.LogsDao;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.http.HttpManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.models.ConfigModel;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.thread.ThreadPoolManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.AesUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.DateUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GsonUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GzipUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.StringUtils;
import com.elvishew.xlog.XLog;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportTask implements Runnable {

    private final Context context;
    /**
     * Null or empty means pages are drawn from rows of every data type.
     */
    private final List<Integer> dataTypes;

    public ReportTask(Context context) {
        this.context = context;
        this.dataTypes = null;
    }

    public ReportTask(Context context, List<Integer> dataTypes) {
        this.context = context;
        this.dataTypes = dataTypes;
    }

    @Override
    public void run() {
        try {
            ConfigModel configModel = NetworkTrackManager.getInstance().getConfigModel();
            if (configModel == null) {
                return;
            }

            // 默认每次上报 50 条
            Integer page = 50;
            // Page size comes from the config only when positive; otherwise each request carries
            // up to 50 rows.
            if (configModel.getReportCountOneTime() != null && configModel.getReportCountOneTime() > 0) {
                page = configModel.getReportCountOneTime();
            }

            // 默认保留 3 天
            Integer expire = 3;
            if (configModel.getDataExpire() != null && configModel.getDataExpire() > 0) {
                expire = configModel.getDataExpire();
            }

            // The cutoff is computed once, so every page query in this run uses the same date even
            // if the run spans midnight.
            Date date = DateUtils.getZeroDateDaysAgo(expire);
            int index = 0;
            LogsDao logsDao = AppDatabase.getInstance(context).logsDao();

            // The loop advances only because each uploaded page is marked reported and so drops
            // out of the next query; it ends only through a break or an exception.
            while (true) {
                List<Logs> data;

                // 判断是否有数据需要上报
                if (dataTypes != null && !dataTypes.isEmpty()) {
                    data = logsDao.queryNotReportDataWithDataType(page, date, dataTypes);
                } else {
                    data = logsDao.queryNotReportData(page, date);
                }
                if (data == null || data.isEmpty()) {
                    // 清理数据任务
                    ThreadPoolManager.executeSerialTask(new CleanTask(context));
                    break;
                }

                // index counts pages already sent, so every page but the first waits 2 seconds;
                // for example, 3 pages give 2 waits, about 4 seconds in all.
                if (index >= 1) {
                    try {
                        // 已上报分页时间间隔，次/2秒
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        XLog.e(e);
                    }
                }
                index++;

                // 数据拼接
                List<Map<String, Object>> reportData = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                // Rows with blank content or content that fails to parse are left out and their
                // ids are not collected, so they stay unreported and come back in later queries.
                for (Logs item : data) {
                    String content = item.getContent();

                    try {
                        // 转Map
                        if (StringUtils.isNotBlank(content)) {
                            Map<String, Object> contentMap = GsonUtils.fromJson(content, new TypeToken<Map<String, Object>>() {
                            }.getType());
                            reportData.add(contentMap);
                            ids.add(item.getId());
                        }
                    } catch (Exception e) {
                        XLog.e(e);
                    }
                }

                if (reportData.isEmpty()) {
                    ThreadPoolManager.executeSerialTask(new CleanTask(context));
                    break;
                }

                // 转JSON
                String json = GsonUtils.toJson(reportData);
                if (StringUtils.isBlank(json)) {
                    ThreadPoolManager.executeSerialTask(new CleanTask(context));
                    break;
                }

                // 判断是否需要压缩日志
                if (configModel.compressStatusOpen()) {
                    // 日志压缩
                    String compressToBase64 = GzipUtils.compress(json);
                    // Compression runs before encryption, so with both switched on the encrypted
                    // text is the base64 gzip string, not the raw JSON.
                    if (StringUtils.isBlank(compressToBase64)) {
                        ThreadPoolManager.executeSerialTask(new CleanTask(context));
                        break;
                    }
                    json = compressToBase64;
                }

                // 判断是否需要加密日志
                if (configModel.encryptStatusOpen()) {
                    String encryptKey = configModel.getEncryptKey();
                    // Without a key the page cannot be sent: an event is reported,
                    // NetworkTrackManager is asked to fetch the key again, and the rows wait for a
                    // later run.
                    if (StringUtils.isBlank(encryptKey)) {
                        Map<String, Object> params = new HashMap<>(3);
                        params.put("content", "empty");
                        NetworkTrackManager.getInstance().reportEvent(

                                "b13576", "bk_app_get_encryption_key_error_sys", params);

                        // 补偿机制：获取加密密钥
                        NetworkTrackManager.getInstance().getEncryptKey();

                        ThreadPoolManager.executeSerialTask(new CleanTask(context));
                        break;
                    }

                    // 日志加密
                    String encrypt = AesUtils.encryptToBase64(json, encryptKey);
                    if (StringUtils.isBlank(encrypt)) {
                        ThreadPoolManager.executeSerialTask(new CleanTask(context));
                        break;
                    }
                    json = encrypt;
                }

                // 日志上报
                if (!HttpManager.getInstance().reportLogs(json)) {
                    ThreadPoolManager.executeSerialTask(new CleanTask(context));
                    break;
                }

                // 标记为已上报
                if (ids.isEmpty()) {
                    ThreadPoolManager.executeSerialTask(new CleanTask(context));
                    break;
                }
                try {
                    // Marking happens only after the server accepted the page; if the update fails
                    // the page was sent but stays unreported, so a later run can send it again.
                    AppDatabase.getInstance(context).logsDao().updateIsReportedBatch(ids, 1);
                } catch (Exception e) {
                    XLog.e(e);

                    // 标记已上报状态失败
                    Map<String, Object> params = new HashMap<>(3);
                    params.put("content", e.toString());
                    params.put("index", 0);
                    NetworkTrackManager.getInstance().reportEvent(

                            "b13570", "bk_app_mark_reported_status_error_sys", params);

                    ThreadPoolManager.executeSerialTask(new CleanTask(context));
                    break;
                }
            }
        } catch (Throwable e) {
            // Catching Throwable keeps database or parsing errors out of the executor thread;
            // queued cleanup is skipped on this path.
            XLog.e(e);
        }
    }
}
