/*
 * Room DAO over the logs table: inserts rows, reads unreported rows in batches, marks rows
 * reported, and deletes reported or expired rows.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.Logs;

import java.util.Date;
import java.util.List;

@Dao
public interface LogsDao {
    /**
     * A row whose id already exists is replaced; the returned array holds the row ids of the
     * inserted rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long[] insertAll(List<Logs> logs);

    /**
     * Unreported rows created at or after date, oldest first.
     */
    @Query("SELECT * FROM logs WHERE isReported = 0 AND createTime >= :date ORDER BY createTime ASC LIMIT :limit")
    List<Logs> queryNotReportData(int limit, Date date);

    /**
     * Same as queryNotReportData, but only rows whose dataType is in types.
     */
    @Query("SELECT * FROM logs WHERE isReported = 0 AND createTime >= :date AND dataType IN (:types) ORDER BY createTime ASC LIMIT :limit")
    List<Logs> queryNotReportDataWithDataType(int limit, Date date, List<Integer> types);

    /**
     * Sets isReported to status for every row whose id is listed; unknown ids change nothing.
     */
    @Query("UPDATE logs SET isReported = :status WHERE id IN (:ids)")
    void updateIsReportedBatch(List<String> ids, int status);

    @Query("DELETE FROM logs WHERE isReported = 1")
    void deleteAllReported();

    @Query("DELETE FROM logs WHERE isReported = 1 AND dataType IN (:types)")
    void deleteAllReportedWithDataType(List<Integer> types);

    /**
     * Removes rows created strictly before date, whether reported or not.
     */
    @Query("DELETE FROM logs WHERE createTime < :date")
    void deleteAllExpired(Date date);
}
