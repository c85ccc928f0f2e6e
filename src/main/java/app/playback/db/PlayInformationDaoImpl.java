/*
 * Stores a playback position per file in a Room table, keyed by file name and size. The two
 * lookups bind those keys to a pooled query, read at most one row through a cursor, and close the
 * cursor and release the query in a finally block. Writes go through an insert adapter and an
 * update adapter, both built once in the constructor. Each write runs in its own transaction, so a
 * throw partway through a batch rolls back the whole call.
 */
package app.playback.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PlayInformationDaoImpl implements PlayInformationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PlayInformation> __insertAdapterOfPlayInformation;

  private final EntityDeletionOrUpdateAdapter<PlayInformation> __updateAdapterOfPlayInformation;

  public PlayInformationDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // OR REPLACE: a row that clashes with an existing one on a uniqueness constraint replaces it
    // instead of throwing.
    this.__insertAdapterOfPlayInformation = new EntityInsertionAdapter<PlayInformation>(__db) {
      @Override
      public String createQuery() {
          return "INSERT OR REPLACE INTO `PlayInformation` (`file_name`,`file_size`,`file_position`) VALUES (?,?,?)";
        }


          @Override
          public void bind(SupportSQLiteStatement statement,
              PlayInformation entity) {
            // Placeholders are 1-based and follow the column list: 1 is the name, 2 the size, 3
            // the position; a null name binds SQL NULL.
            if (entity.getFileName() == null) {
              statement.bindNull(1);
            } else {
              statement.bindString(1, entity.getFileName());
            }
            statement.bindLong(2, entity.getFileSize());
            statement.bindLong(3, entity.getFilePosition());
          }


    };
    // Rows are matched by name and size, and those same values are written back, so only
    // file_position really changes; e.g. ("a.mp4", 1000, 5000) sets position 5000 on the row named
    // a.mp4 with size 1000.
    this.__updateAdapterOfPlayInformation = new EntityDeletionOrUpdateAdapter<PlayInformation>(__db) {
      @Override
      public String createQuery() {
          return "UPDATE OR ABORT `PlayInformation` SET `file_name` = ?,`file_size` = ?,`file_position` = ? WHERE `file_name` = ? AND `file_size` = ?";
        }


          @Override
          public void bind(SupportSQLiteStatement statement,
              PlayInformation entity) {
            if (entity.getFileName() == null) {
              statement.bindNull(1);
            } else {
              statement.bindString(1, entity.getFileName());
            }
            statement.bindLong(2, entity.getFileSize());
            statement.bindLong(3, entity.getFilePosition());
            // Placeholders 4 and 5 feed the WHERE clause; a null name binds NULL there, and NULL =
            // NULL is not true in SQL, so that entity updates no row.
            if (entity.getFileName() == null) {
              statement.bindNull(4);
            } else {
              statement.bindString(4, entity.getFileName());
            }
            statement.bindLong(5, entity.getFileSize());
          }

    };
  }

  public static List<java.lang.Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public PlayInformation findByNameAndSize(final String filename, final long filesize) {
    final String _sql = "SELECT * FROM PlayInformation WHERE file_name = ? AND file_size = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null filename likewise matches no row, so the lookup then returns null.
    if (filename == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filename);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, filesize);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved up front, and getColumnIndexOrThrow throws if the result lacks a
      // column.
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfFilesize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "file_position");
      final PlayInformation _result;
      // An empty cursor leaves the result null, so callers must handle a missing row.
      if(_cursor.moveToFirst()) {
        final String _tmpFilename;
        if (_cursor.isNull(_cursorIndexOfFilename)) {
          _tmpFilename = null;
        } else {
          _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        }
        final long _tmpFilesize;
        _tmpFilesize = _cursor.getLong(_cursorIndexOfFilesize);
        final long _tmpPosition;
        _tmpPosition = _cursor.getLong(_cursorIndexOfPosition);
        _result = new PlayInformation(_tmpFilename,_tmpFilesize,_tmpPosition);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs even when reading throws, so the cursor is closed and the pooled query goes back for
      // reuse.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertAll(final PlayInformation... playInformation) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __insertAdapterOfPlayInformation.insert(playInformation);
      __db.setTransactionSuccessful();
    } finally {
      // Runs on every exit, so each __db.beginTransaction() here is always followed by
      // __db.endTransaction().
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final PlayInformation... playInformation) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // The count of updated rows is dropped, so an entity with no matching row passes without
      // error.
      __updateAdapterOfPlayInformation.handleMultiple(playInformation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int countByNameAndSize(final String filename, final long filesize) {
    // SELECT 1 gives the literal 1 on a match, which getInt(0) reads; no match leaves the cursor
    // empty.
    final String _sql = "SELECT 1 FROM PlayInformation WHERE file_name = ? AND file_size = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (filename == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filename);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, filesize);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
