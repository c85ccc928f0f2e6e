/*
 * Implements AttributeStore over one SQLite table keyed by the pair of absolute path and attribute
 * name. Reads go through query, which fetches the single value column. Writes go through put,
 * which adds both key columns and replaces any existing row. Ints and strings share the one
 * untyped value column, so an int and a string stored under the same file and name overwrite each
 * other.
 */
package store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * The attribute store in an SQLite database of the app, so attributes survive a restart.
 */
public class StoreProvider implements AttributeStore {
    private static final String TABLE = "attributes";
    private final Context context;
    private final SQLiteOpenHelper helper;

    public StoreProvider(Context context) {
        this.context = context;
        // This is version 1 with an empty onUpgrade: the table is created once, on first open, and
        // raising the version would run no migration.
        helper = new SQLiteOpenHelper(context, "attributes.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (path TEXT NOT NULL, name TEXT NOT NULL, value, "
                        + "PRIMARY KEY (path, name))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The Context the store was made with. */
    public Context getContext() {
        return context;
    }

    private Cursor query(File file, String key) {
        return helper.getReadableDatabase().query(TABLE, new String[]{"value"}, "path = ? AND name = ?",
                new String[]{file.getAbsolutePath(), key}, null, null, null);
    }

    @Override
    public int getIntAttribute(File file, String key) {
        try (Cursor c = query(file, key)) {
            // A missing row and a NULL value both give -1, so a stored -1 reads the same as no
            // value.
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : -1;
        }
    }

    @Override
    public String getStringAttribute(File file, String key) {
        try (Cursor c = query(file, key)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        }
    }

    private void put(File file, String key, ContentValues values) {
        values.put("path", file.getAbsolutePath());
        values.put("name", key);
        // CONFLICT_REPLACE on the (path, name) primary key makes a second put for the same file
        // and name overwrite the first instead of failing.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void putIntAttribute(File file, String key, int value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        put(file, key, values);
    }

    @Override
    public void putStringAttribute(File file, String key, String value) {
        ContentValues values = new ContentValues();
        // A null value is stored as NULL and reads back as "".
        values.put("value", value);
        put(file, key, values);
    }
}
