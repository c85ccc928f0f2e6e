package com.DradeLio.playerdb;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.playback.db.PlayInformationDao;
import app.playback.db.PlaylistInformationDao;

/**
 * Room database holding the playback tables. Opened as a single shared instance.
 */
public abstract class AppDatabase extends RoomDatabase {

    //this instance is used to access the database from outside the app component
    private static AppDatabase instance;
    private static final Object LOCK = new Object();

    //the method to access the DAO to perform operations on the database instance
    public abstract PlayInformationDao playInformationDao();

    public abstract PlaylistInformationDao playlistInformationDao();

    //get the instance of the AppDatabase
    public static AppDatabase getInstance(Context context) {
        // The lock makes the lazy creation happen once even if several threads ask at the same
        // time.
        synchronized(LOCK) {
            if (instance == null) {
                // The application context is used so the long-lived singleton does not hold on to
                // the caller's context.
                instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "PlayInformation")
                        .allowMainThreadQueries()
                        .addMigrations(MIGRATION_1_2)
                        .build();
            }
            return instance;
        }
    }

    /**
     * Version 1 databases have no PlaylistInformation table, so upgrading to version 2 creates it
     * with the key on filename and filepath.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE `PlaylistInformation` (isStreaming INTEGER NOT NULL, " +
                    "filename TEXT NOT NULL, filepath TEXT NOT NULL, playtime INTEGER default '0' NOT NULL, isPossible INTEGER NOT NULL, cont_id TEXT default '-1', seq_no TEXT default '-1', " +
                    "PRIMARY KEY(`filename`, `filepath`))");
        }
    };

}
