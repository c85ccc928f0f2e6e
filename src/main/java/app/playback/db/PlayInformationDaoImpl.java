package app.playback.db;

import android.database.Cursor;

import androidx.room.h0_2;

import c1.g_2;
import c1.k_2;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PlayInformationDaoImpl implements PlayInformationDao {
  private final h0_2 __db;

  private final g_2<PlayInformation> __insertAdapterOfPlayInformation;

  private final c1.f_2<PlayInformation> __updateAdapterOfPlayInformation;

  public PlayInformationDaoImpl(final h0_2 __db) {
    this.__db = __db;
    this.__insertAdapterOfPlayInformation = new g_2<PlayInformation>(__db) {
      @Override
      public String d() {
          // OR REPLACE: a row that clashes on a unique key is replaced instead of failing the
          // batch.
          return "INSERT OR REPLACE INTO `PlayInformation` (`file_name`,`file_size`,`file_position`) VALUES (?,?,?)";
        }


          @Override
          public void g(f1.f_2 statement,
              PlayInformation entity) {
            // A null name is bound as SQL NULL. Such a row can never be found again by the
            // lookups, because NULL never equals anything in SQL.
            if (entity.a() == null) {
              statement.m(1);
            } else {
              statement.i(1, entity.a());
            }
            statement.x(2, entity.c());
            statement.x(3, entity.b());
          }


    };
    this.__updateAdapterOfPlayInformation = new c1.f_2<PlayInformation>(__db) {
      @Override
      public String d() {
          // The WHERE clause matches on name and size, and SET writes those same two values back.
          // In effect only file_position changes, and a row's name or size cannot be changed
          // through this update.
          return "UPDATE OR ABORT `PlayInformation` SET `file_name` = ?,`file_size` = ?,`file_position` = ? WHERE `file_name` = ? AND `file_size` = ?";
        }


          @Override
          public void g(f1.f_2 statement,
              PlayInformation entity) {
            if (entity.a() == null) {
              statement.m(1);
            } else {
              statement.i(1, entity.a());
            }
            statement.x(2, entity.c());
            statement.x(3, entity.b());
            // Parameters 4 and 5 bind the name and size again for the WHERE clause. A null name
            // matches no row.
            if (entity.a() == null) {
              statement.m(4);
            } else {
              statement.i(4, entity.a());
            }
            statement.x(5, entity.c());
          }

    };
  }

  public static List<java.lang.Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public PlayInformation findByNameAndSize(final String filename, final long filesize) {
    // LIMIT 1 keeps just one row if several share the same name and size.
    final String _sql = "SELECT * FROM PlayInformation WHERE file_name = ? AND file_size = ? LIMIT 1";
    final k_2 _statement = k_2.y(_sql, 2);
    int _argIndex = 1;
    if (filename == null) {
      _statement.m(_argIndex);
    } else {
      _statement.i(_argIndex, filename);
    }
    _argIndex = 2;
    _statement.x(_argIndex, filesize);
    __db.d();
    final Cursor _cursor = e1.c_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFilename = e1.b_2.e(_cursor, "file_name");
      final int _cursorIndexOfFilesize = e1.b_2.e(_cursor, "file_size");
      final int _cursorIndexOfPosition = e1.b_2.e(_cursor, "file_position");
      final PlayInformation _result;
      // No matching row gives null, not a default object.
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
      _cursor.close();
      _statement.L();
    }
  }

  @Override
  public void insertAll(final PlayInformation... playInformation) {
    __db.d();
    __db.e();
    try {
      __insertAdapterOfPlayInformation.j(playInformation);
      // If any row throws, this call is skipped. The finally still runs.
      __db.y();
    } finally {
      // Runs on every exit, so each __db.e() here is always followed by __db.i().
      __db.i();
    }
  }

  @Override
  public void updateAll(final PlayInformation... playInformation) {
    __db.d();
    __db.e();
    try {
      __updateAdapterOfPlayInformation.h(playInformation);
      __db.y();
    } finally {
      __db.i();
    }
  }

  @Override
  public int countByNameAndSize(final String filename, final long filesize) {
    // Column 0 holds the literal 1, so the result is only ever 0 or 1, however many rows match.
    final String _sql = "SELECT 1 FROM PlayInformation WHERE file_name = ? AND file_size = ? LIMIT 1";
    final k_2 _statement = k_2.y(_sql, 2);
    int _argIndex = 1;
    if (filename == null) {
      _statement.m(_argIndex);
    } else {
      _statement.i(_argIndex, filename);
    }
    _argIndex = 2;
    _statement.x(_argIndex, filesize);
    __db.d();
    final Cursor _cursor = e1.c_2.b(__db, _statement, false, null);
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
      _statement.L();
    }
  }
}
