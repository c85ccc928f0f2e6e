/*
 * Stores a playlist in one Room table, one row per entry: two flags kept as 0/1 integers, a play
 * time and four nullable strings. The constructor builds the insert statements and a shared delete
 * statement once. Each write method checks the thread, opens a transaction, runs one statement and
 * marks success only if nothing threw, so a failure rolls back the whole call. insertAll replaces
 * clashing rows, while insertList aborts on the first clash. getAll reads every row back through a
 * cursor into a new list.
 */
package app.playback.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PlaylistInformationDaoImpl implements PlaylistInformationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PlaylistInformation> __insertAdapterOfPlaylistInformation;

  // Same columns as the replace adapter, but its conflict rule makes a clashing row throw instead
  // of overwriting.
  private final EntityInsertionAdapter<PlaylistInformation> __insertAbortAdapterOfPlaylistInformation;

  // Delete statement kept for reuse across deleteAll calls; each acquire must be paired with a
  // release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PlaylistInformationDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // Replace adapter used by insertAll: a row that violates a uniqueness constraint deletes the
    // existing row and takes its place, so adding an entry again overwrites it.
    this.__insertAdapterOfPlaylistInformation = new EntityInsertionAdapter<PlaylistInformation>(__db) {
      @Override
      public String createQuery() {
          return "INSERT OR REPLACE INTO `PlaylistInformation` (`isStreaming`,`filename`,`filepath`,`playtime`,`isPossible`,`cont_id`,`seq_no`) VALUES (?,?,?,?,?,?,?)";
        }


          @Override
          public void bind(SupportSQLiteStatement statement,
              PlaylistInformation entity) {
            final int _tmp;
            // Booleans are stored as integers: true binds 1 and false binds 0, and getAll reads
            // any non-zero value back as true.
            _tmp = entity.isStreaming() ? 1 : 0;
            statement.bindLong(1, _tmp);
            // Each of the four string columns binds SQL NULL when its getter returns null.
            if (entity.getName() == null) {
              statement.bindNull(2);
            } else {
              statement.bindString(2, entity.getName());
            }
            if (entity.getPath() == null) {
              statement.bindNull(3);
            } else {
              statement.bindString(3, entity.getPath());
            }
            statement.bindLong(4, entity.getPlaytime());
            final int _tmp_1;
            _tmp_1 = entity.isPossible() ? 1 : 0;
            statement.bindLong(5, _tmp_1);
            if (entity.getContId() == null) {
              statement.bindNull(6);
            } else {
              statement.bindString(6, entity.getContId());
            }
            if (entity.getSeqNo() == null) {
              statement.bindNull(7);
            } else {
              statement.bindString(7, entity.getSeqNo());
            }
          }
    };
    // Abort adapter used by insertList; its binding matches the replace adapter placeholder for
    // placeholder.
    this.__insertAbortAdapterOfPlaylistInformation = new EntityInsertionAdapter<PlaylistInformation>(__db) {
      @Override
      public String createQuery() {
          // OR ABORT: the first conflicting row throws, which skips
          // __db.setTransactionSuccessful() and leaves the later rows of the list unwritten.
          return "INSERT OR ABORT INTO `PlaylistInformation` (`isStreaming`,`filename`,`filepath`,`playtime`,`isPossible`,`cont_id`,`seq_no`) VALUES (?,?,?,?,?,?,?)";
        }


          @Override
          public void bind(SupportSQLiteStatement statement,
              PlaylistInformation entity) {
            final int _tmp;
            _tmp = entity.isStreaming() ? 1 : 0;
            statement.bindLong(1, _tmp);
            if (entity.getName() == null) {
              statement.bindNull(2);
            } else {
              statement.bindString(2, entity.getName());
            }
            if (entity.getPath() == null) {
              statement.bindNull(3);
            } else {
              statement.bindString(3, entity.getPath());
            }
            statement.bindLong(4, entity.getPlaytime());
            final int _tmp_1;
            _tmp_1 = entity.isPossible() ? 1 : 0;
            statement.bindLong(5, _tmp_1);
            if (entity.getContId() == null) {
              statement.bindNull(6);
            } else {
              statement.bindString(6, entity.getContId());
            }
            if (entity.getSeqNo() == null) {
              statement.bindNull(7);
            } else {
              statement.bindString(7, entity.getSeqNo());
            }
          }
    };
    // The update adapter is built but never kept or used.
    new EntityDeletionOrUpdateAdapter<PlaylistInformation>(__db) {
      @Override
      public String createQuery() {
          return "UPDATE OR ABORT `PlaylistInformation` SET `isStreaming` = ?,`filename` = ?,`filepath` = ?,`playtime` = ?,`isPossible` = ?,`cont_id` = ?,`seq_no` = ? WHERE `filename` = ? AND `filepath` = ?";
        }


          @Override
          public void bind(SupportSQLiteStatement statement,
              PlaylistInformation entity) {
            final int _tmp;
            _tmp = entity.isStreaming() ? 1 : 0;
            statement.bindLong(1, _tmp);
            if (entity.getName() == null) {
              statement.bindNull(2);
            } else {
              statement.bindString(2, entity.getName());
            }
            if (entity.getPath() == null) {
              statement.bindNull(3);
            } else {
              statement.bindString(3, entity.getPath());
            }
            statement.bindLong(4, entity.getPlaytime());
            final int _tmp_1;
            _tmp_1 = entity.isPossible() ? 1 : 0;
            statement.bindLong(5, _tmp_1);
            if (entity.getContId() == null) {
              statement.bindNull(6);
            } else {
              statement.bindString(6, entity.getContId());
            }
            if (entity.getSeqNo() == null) {
              statement.bindNull(7);
            } else {
              statement.bindString(7, entity.getSeqNo());
            }
            // Placeholders 8 and 9 bind name and path again for the WHERE clause; a null there
            // matches no row, since NULL = NULL is not true in SQL.
            if (entity.getName() == null) {
              statement.bindNull(8);
            } else {
              statement.bindString(8, entity.getName());
            }
            if (entity.getPath() == null) {
              statement.bindNull(9);
            } else {
              statement.bindString(9, entity.getPath());
            }
          }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite table names are case-insensitive, so this lowercase name still targets
        // PlaylistInformation, and with no WHERE clause every row is removed.
        final String _query = "DELETE FROM playlistInformation";
        return _query;
      }
    };
  }

  // Empty because every column maps directly to int, long or String, so no type converters are
  // needed.
  public static List<java.lang.Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteAll() {
    __db.assertNotMainThread();
    // The statement is taken before __db.beginTransaction().
    // __preparedStmtOfDeleteAll.release(_stmt) then runs in the finally after
    // __db.endTransaction(), so the statement is passed back even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The count of removed rows is discarded, so clearing an already empty table is not an
      // error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insertAll(final PlaylistInformation... information) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // If any row throws, the earlier rows of the call are undone too, because
      // setTransactionSuccessful is skipped and endTransaction discards the transaction.
      __insertAdapterOfPlaylistInformation.insert(information);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertList(final List<PlaylistInformation> playlist) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // The same rollback holds here: rows written before the aborting one are undone too, so the
      // list is stored whole or not at all.
      __insertAbortAdapterOfPlaylistInformation.insert(playlist);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PlaylistInformation> getAll() {
    final String _sql = "SELECT * FROM PlaylistInformation";
    // The query has no bind arguments, so it is acquired with zero slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIsStreaming = CursorUtil.getColumnIndexOrThrow(_cursor, "isStreaming");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfFilepath = CursorUtil.getColumnIndexOrThrow(_cursor, "filepath");
      final int _cursorIndexOfPlaytime = CursorUtil.getColumnIndexOrThrow(_cursor, "playtime");
      final int _cursorIndexOfIsPossible = CursorUtil.getColumnIndexOrThrow(_cursor, "isPossible");
      final int _cursorIndexOfContId = CursorUtil.getColumnIndexOrThrow(_cursor, "cont_id");
      final int _cursorIndexOfSeqNo = CursorUtil.getColumnIndexOrThrow(_cursor, "seq_no");
      // Presized to the row count; an empty table gives an empty list, not null.
      final List<PlaylistInformation> _result = new ArrayList<PlaylistInformation>(_cursor.getCount());
      // The query has no ORDER BY, so rows arrive in whatever order SQLite returns them, not
      // necessarily the order they were inserted.
      while(_cursor.moveToNext()) {
        // Arguments follow the column order used by the inserts, and the isNull checks turn NULL
        // text columns into null.
        final PlaylistInformation _item = new PlaylistInformation(
            _cursor.getInt(_cursorIndexOfIsStreaming) != 0,
            _cursor.isNull(_cursorIndexOfFilename) ? null : _cursor.getString(_cursorIndexOfFilename),
            _cursor.isNull(_cursorIndexOfFilepath) ? null : _cursor.getString(_cursorIndexOfFilepath),
            _cursor.getLong(_cursorIndexOfPlaytime),
            _cursor.getInt(_cursorIndexOfIsPossible) != 0,
            _cursor.isNull(_cursorIndexOfContId) ? null : _cursor.getString(_cursorIndexOfContId),
            _cursor.isNull(_cursorIndexOfSeqNo) ? null : _cursor.getString(_cursorIndexOfSeqNo));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if a column lookup throws, so the cursor is closed and the pooled query
      // released.
      _cursor.close();
      _statement.release();
    }
  }
}
