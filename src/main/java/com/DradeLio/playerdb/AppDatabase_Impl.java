/*
 * Implements AppDatabase for Room at schema version 2, with two tables: PlayInformation and
 * PlaylistInformation. createOpenHelper wraps a RoomOpenHelper delegate that creates, drops and
 * validates these tables and forwards lifecycle events to registered callbacks. Room opens the
 * file through the SupportSQLiteOpenHelper it returns. clearAllTables empties both tables in one
 * transaction, and createInvalidationTracker watches the same two tables for change notifications.
 * The DAO getters lazily build one implementation each per database object.
 */
package com.DradeLio.playerdb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.playback.db.PlayInformationDao;
import app.playback.db.PlayInformationDaoImpl;
import app.playback.db.PlaylistInformationDao;
import app.playback.db.PlaylistInformationDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    private volatile PlayInformationDao playInformationDao;

    private volatile PlaylistInformationDao playlistInformationDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 2 is the schema version: an on-disk database with a lower version goes through the
        // migrations registered on the builder. The identity hash passed at the end must equal the
        // value written into room_master_table below.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The primary key is composite: a row is identified by file_name together with
                // file_size, so the same name with a different size is a separate row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `PlayInformation` (`file_name` TEXT NOT NULL, `file_size` INTEGER NOT NULL, `file_position` INTEGER NOT NULL, PRIMARY KEY(`file_name`, `file_size`))");
                // Any column changed here must be changed the same way in onValidateSchema below,
                // or opening the database fails validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `PlaylistInformation` (`isStreaming` INTEGER NOT NULL, `filename` TEXT NOT NULL, `filepath` TEXT NOT NULL, `playtime` INTEGER NOT NULL, `isPossible` INTEGER NOT NULL, `cont_id` TEXT, `seq_no` TEXT, PRIMARY KEY(`filename`, `filepath`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the identity hash that RoomOpenHelper reads on later opens, and it
                // must match the hash given to its constructor.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8eaabafde03d3f9a15da0b7acc9cac79')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Used for destructive migration: both tables are dropped, then each registered
                // callback's onDestructiveMigration runs.
                db.execSQL("DROP TABLE IF EXISTS `PlayInformation`");
                db.execSQL("DROP TABLE IF EXISTS `PlaylistInformation`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase and the invalidation tracker are set up before the user callbacks run,
                // so callbacks can already query and trigger observers.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Sync triggers for full-text tables are dropped before migrations run.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Each expected Column takes the name, the type, a not-null flag, the position in
                // the primary key (0 means not part of it) and a default value. For example,
                // file_name is key column 1 and file_size is key column 2, matching PRIMARY
                // KEY(file_name, file_size).
                final HashMap<String, TableInfo.Column> _columnsPlayInformation = new HashMap<String, TableInfo.Column>(3);
                _columnsPlayInformation.put("file_name", new TableInfo.Column("file_name", "TEXT", true, 1, null, 1));
                _columnsPlayInformation.put("file_size", new TableInfo.Column("file_size", "INTEGER", true, 2, null, 1));
                _columnsPlayInformation.put("file_position", new TableInfo.Column("file_position", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPlayInformation = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPlayInformation = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPlayInformation = new TableInfo("PlayInformation", _columnsPlayInformation, _foreignKeysPlayInformation, _indicesPlayInformation);
                // The live table's layout is read from SQLite and compared. Any difference in
                // columns, keys or indices returns a failed result whose message shows both
                // layouts, and Room then stops opening the database with an error.
                final TableInfo _existingPlayInformation = TableInfo.read(db, "PlayInformation");
                if (! _infoPlayInformation.equals(_existingPlayInformation)) {
                    return new RoomOpenHelper.ValidationResult(false, "PlayInformation(com.DradeLio.playerdb.PlayInformation).\n"
                            + " Expected:\n" + _infoPlayInformation + "\n"
                            + " Found:\n" + _existingPlayInformation);
                }
                final HashMap<String, TableInfo.Column> _columnsPlaylistInformation = new HashMap<String, TableInfo.Column>(7);
                _columnsPlaylistInformation.put("isStreaming", new TableInfo.Column("isStreaming", "INTEGER", true, 0, null, 1));
                _columnsPlaylistInformation.put("filename", new TableInfo.Column("filename", "TEXT", true, 1, null, 1));
                _columnsPlaylistInformation.put("filepath", new TableInfo.Column("filepath", "TEXT", true, 2, null, 1));
                _columnsPlaylistInformation.put("playtime", new TableInfo.Column("playtime", "INTEGER", true, 0, null, 1));
                _columnsPlaylistInformation.put("isPossible", new TableInfo.Column("isPossible", "INTEGER", true, 0, null, 1));
                // cont_id and seq_no are the only nullable columns of PlaylistInformation, so
                // their not-null flag is false.
                _columnsPlaylistInformation.put("cont_id", new TableInfo.Column("cont_id", "TEXT", false, 0, null, 1));
                _columnsPlaylistInformation.put("seq_no", new TableInfo.Column("seq_no", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPlaylistInformation = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPlaylistInformation = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPlaylistInformation = new TableInfo("PlaylistInformation", _columnsPlaylistInformation, _foreignKeysPlaylistInformation, _indicesPlaylistInformation);
                final TableInfo _existingPlaylistInformation = TableInfo.read(db, "PlaylistInformation");
                if (! _infoPlaylistInformation.equals(_existingPlaylistInformation)) {
                    return new RoomOpenHelper.ValidationResult(false, "PlaylistInformation(com.DradeLio.playerdb.PlaylistInformation).\n"
                            + " Expected:\n" + _infoPlaylistInformation + "\n"
                            + " Found:\n" + _existingPlaylistInformation);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "8eaabafde03d3f9a15da0b7acc9cac79", "32751438d097d963e36af34f266e6a5a");
        // The helper factory from the builder configuration creates the actual SQLite open helper
        // from the database name and this callback.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Clearing blocks on disk work, so a call from the main thread is rejected.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes run in one transaction, so either both tables are emptied or neither
            // is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `PlayInformation`");
            _db.execSQL("DELETE FROM `PlaylistInformation`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint writes pending changes to the main
            // file, and VACUUM then shrinks that file. VACUUM cannot run inside a transaction, so
            // it is skipped while an outer transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables or views, so both maps are empty and only the two table
        // names are tracked for invalidation.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PlayInformation","PlaylistInformation");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Each DAO interface is keyed to the type converter classes reported by its
        // implementation.
        _typeConvertersMap.put(PlayInformationDao.class, PlayInformationDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(PlaylistInformationDao.class, PlaylistInformationDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public PlayInformationDao playInformationDao() {
        // Double-checked locking: the volatile field allows a lock-free read once it is set. The
        // second null check inside the lock keeps two threads from creating two implementations.
        if (playInformationDao != null) {
            return playInformationDao;
        } else {
            synchronized(this) {
                if(playInformationDao == null) {
                    playInformationDao = new PlayInformationDaoImpl(this);
                }
                return playInformationDao;
            }
        }
    }

    @Override
    public PlaylistInformationDao playlistInformationDao() {
        // Uses the same lazy, single-instance pattern as playInformationDao, with this database
        // object as the lock for both.
        if (playlistInformationDao != null) {
            return playlistInformationDao;
        } else {
            synchronized(this) {
                if(playlistInformationDao == null) {
                    playlistInformationDao = new PlaylistInformationDaoImpl(this);
                }
                return playlistInformationDao;
            }
        }
    }
}
