package app.playback.db;

import androidx.room.h0_2;

import c1.g_2;
import c1.l_2;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PlaylistInformationDaoImpl implements PlaylistInformationDao {
  private final h0_2 __db;

  private final g_2<PlaylistInformation> __insertAdapterOfPlaylistInformation;

  // Same table and columns as the adapter above, but OR ABORT. This one is used only by
  // insertList.
  private final g_2<PlaylistInformation> __insertionAdapterOfPlaylistInformation;

  private final l_2 __preparedStmtOfDeleteAll;

  public PlaylistInformationDaoImpl(final h0_2 __db) {
    this.__db = __db;
    this.__insertAdapterOfPlaylistInformation = new g_2<PlaylistInformation>(__db) {
      @Override
      public String d() {
          // Replace-on-conflict insert, used by insertAll.
          return "INSERT OR REPLACE INTO `PlaylistInformation` (`isStreaming`,`filename`,`filepath`,`playtime`,`isPossible`,`cont_id`,`seq_no`) VALUES (?,?,?,?,?,?,?)";
        }


          @Override
          public void g(f1.f_2 statement,
              PlaylistInformation entity) {
            final int _tmp;
            // Booleans are stored as 1 or 0.
            _tmp = entity.g() ? 1 : 0;
            statement.x(1, _tmp);
            if (entity.b() == null) {
              statement.m(2);
            } else {
              statement.i(2, entity.b());
            }
            if (entity.c() == null) {
              statement.m(3);
            } else {
              statement.i(3, entity.c());
            }
            statement.x(4, entity.d());
            final int _tmp_1;
            _tmp_1 = entity.f() ? 1 : 0;
            statement.x(5, _tmp_1);
            if (entity.a() == null) {
              statement.m(6);
            } else {
              statement.i(6, entity.a());
            }
            if (entity.e() == null) {
              statement.m(7);
            } else {
              statement.i(7, entity.e());
            }
          }
    };
    this.__insertionAdapterOfPlaylistInformation = new g_2<PlaylistInformation>(__db) {
      @Override
      public String d() {
          // OR ABORT: the first conflicting row throws, which skips __db.y() and leaves the later
          // rows of the list unwritten.
          return "INSERT OR ABORT INTO `PlaylistInformation` (`isStreaming`,`filename`,`filepath`,`playtime`,`isPossible`,`cont_id`,`seq_no`) VALUES (?,?,?,?,?,?,?)";
        }


          @Override
          public void g(f1.f_2 statement,
              PlaylistInformation entity) {
            final int _tmp;
            _tmp = entity.g() ? 1 : 0;
            statement.x(1, _tmp);
            if (entity.b() == null) {
              statement.m(2);
            } else {
              statement.i(2, entity.b());
            }
            if (entity.c() == null) {
              statement.m(3);
            } else {
              statement.i(3, entity.c());
            }
            statement.x(4, entity.d());
            final int _tmp_1;
            _tmp_1 = entity.f() ? 1 : 0;
            statement.x(5, _tmp_1);
            if (entity.a() == null) {
              statement.m(6);
            } else {
              statement.i(6, entity.a());
            }
            if (entity.e() == null) {
              statement.m(7);
            } else {
              statement.i(7, entity.e());
            }
          }
    };
    // The update adapter is built but never kept or used.
    new c1.f_2<PlaylistInformation>(__db) {
      @Override
      public String d() {
          return "UPDATE OR ABORT `PlaylistInformation` SET `isStreaming` = ?,`filename` = ?,`filepath` = ?,`playtime` = ?,`isPossible` = ?,`cont_id` = ?,`seq_no` = ? WHERE `filename` = ? AND `filepath` = ?";
        }


          @Override
          public void g(f1.f_2 statement,
              PlaylistInformation entity) {
            final int _tmp;
            _tmp = entity.g() ? 1 : 0;
            statement.x(1, _tmp);
            if (entity.b() == null) {
              statement.m(2);
            } else {
              statement.i(2, entity.b());
            }
            if (entity.c() == null) {
              statement.m(3);
            } else {
              statement.i(3, entity.c());
            }
            statement.x(4, entity.d());
            final int _tmp_1;
            _tmp_1 = entity.f() ? 1 : 0;
            statement.x(5, _tmp_1);
            if (entity.a() == null) {
              statement.m(6);
            } else {
              statement.i(6, entity.a());
            }
            if (entity.e() == null) {
              statement.m(7);
            } else {
              statement.i(7, entity.e());
            }
            if (entity.b() == null) {
              statement.m(8);
            } else {
              statement.i(8, entity.b());
            }
            if (entity.c() == null) {
              statement.m(9);
            } else {
              statement.i(9, entity.c());
            }
          }
    };
    this.__preparedStmtOfDeleteAll = new l_2(__db) {
      @Override
      public String d() {
        // SQLite table names ignore case, so this matches PlaylistInformation. It removes every
        // row.
        final String _query = "DELETE FROM playlistInformation";
        return _query;
      }
    };
  }

  public static List<java.lang.Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteAll() {
    __db.d();
    // The statement is taken before __db.e(). __preparedStmtOfDeleteAll.f(_stmt) then runs in the
    // finally after __db.i(), so the statement is passed back even if the delete throws.
    final f1.f_2 _stmt = __preparedStmtOfDeleteAll.a();
    __db.e();
    try {
      _stmt.k();
      __db.y();
    } finally {
      __db.i();
      __preparedStmtOfDeleteAll.f(_stmt);
    }
  }

  @Override
  public void insertAll(final PlaylistInformation... information) {
    __db.d();
    __db.e();
    try {
      __insertAdapterOfPlaylistInformation.j(information);
      __db.y();
    } finally {
      __db.i();
    }
  }

  @Override
  public void insertList(final List<PlaylistInformation> playlist) {
    __db.d();
    __db.e();
    try {
      // Takes the abort adapter, so a clash fails the call instead of overwriting the stored row.
      __insertionAdapterOfPlaylistInformation.h(playlist);
      __db.y();
    } finally {
      __db.i();
    }
  }
}
