/*
 * Room database with the single logs table, reached through LogsDao, whose Date columns are stored
 * through DateConverter. getInstance builds one instance lazily and returns it on every later
 * call.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.dao.LogsDao;

/**
 * Version 1 with no exported schema; changing the Logs columns needs a new version for Room to
 * accept the database.
 */
@Database(entities = {Logs.class}, version = 1, exportSchema = false)
@TypeConverters({DateConverter.class})
public abstract class AppDatabase extends RoomDatabase {
    // volatile so that the double-checked locking below publishes a fully built instance.
    private static volatile AppDatabase instance;

    public abstract LogsDao logsDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context, so the long-lived instance holds no activity; the
                    // file is network_track.db.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "network_track.db").build();
                }
            }
        }
        return instance;
    }
}
