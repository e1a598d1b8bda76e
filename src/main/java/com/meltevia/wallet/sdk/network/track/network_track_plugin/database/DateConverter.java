/*
 * Converts Date columns to epoch milliseconds and back for Room.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.database;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Dates are stored as epoch milliseconds.
 */
public class DateConverter {
    @TypeConverter
    public static Date fromTimestamp(Long value) {
        // null stays null in both directions, so nullable Date fields become NULL columns.
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
