/*
 * Room entity for one row of the logs table, keyed by id, with its creation time, data type,
 * content, reported flag, report time and three extra text columns.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * One log item from Flutter; isReported turns 1 once the report URL accepted it.
 */
@Entity(tableName = "logs")
public class Logs {
    /**
     * The key: insertAll with REPLACE overwrites an existing row that has the same id.
     */
    @PrimaryKey
    @NonNull
    public String id;
    /**
     * Stored as epoch milliseconds; the queries order rows by it and delete rows older than a
     * given date.
     */
    public Date createTime;
    public int dataType;
    public String content;
    /**
     * 0 while unsent and 1 once marked reported; the LogsDao queries test for exactly these two
     * values.
     */
    public int isReported;
    public Date reportTime;
    public String ext1;
    public String ext2;
    public String ext3;

    public Logs(@NonNull String id, Date createTime, int dataType, String content, int isReported,
                Date reportTime, String ext1, String ext2, String ext3) {
        this.id = id;
        this.createTime = createTime;
        this.dataType = dataType;
        this.content = content;
        this.isReported = isReported;
        this.reportTime = reportTime;
        this.ext1 = ext1;
        this.ext2 = ext2;
        this.ext3 = ext3;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
