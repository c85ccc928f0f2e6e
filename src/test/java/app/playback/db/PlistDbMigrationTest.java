/*
 * Checks the Room database that holds playback positions and the playlist. One test shows a fresh
 * database storing, updating and deleting rows. The other shows a database left at schema version
 * 1 opening at version 2, with its old row kept and the playlist table usable. PlistDbReset.reset
 * is called before and after every test, so each test starts from the reset state.
 */
package app.playback.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.DradeLio.playerdb.AppDatabase;
import com.DradeLio.playerdb.PlistDbReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlistDbMigrationTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        PlistDbReset.reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        PlistDbReset.reset();
    }

    @Test
    public void freshDatabaseKeepsPositionsAndPlaylistRows() {
        AppDatabase db = AppDatabase.getInstance(ctx);
        PlayInformationDao play = db.playInformationDao();
        // Looking up an unknown name and size returns null rather than throwing.
        assertNull(play.findByNameAndSize("a.mp4", 10));
        play.insertAll(new PlayInformation("a.mp4", 10, 500));
        // updateAll matches the row on name and size, so the position moves from 500 to 900 and no
        // second row appears.
        play.updateAll(new PlayInformation("a.mp4", 10, 900));
        assertEquals(900, play.findByNameAndSize("a.mp4", 10).getFilePosition());
        assertEquals(1, play.countByNameAndSize("a.mp4", 10));
        // The size is part of the key: the same name with another size is another file.
        assertEquals(0, play.countByNameAndSize("a.mp4", 11));

        PlaylistInformationDao list = db.playlistInformationDao();
        // The first row is a streaming entry with -1 as content id and sequence number. Both
        // insert methods are used, and getAll returns the two rows in insertion order here.
        list.insertAll(new PlaylistInformation(true, "s", "http://example.invalid/s.m3u8", 3000, false, "-1", "-1"));
        list.insertList(Collections.singletonList(new PlaylistInformation(false, "b", "/v/b", 7, true, "4", "5")));
        List<PlaylistInformation> rows = list.getAll();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).isStreaming());
        assertFalse(rows.get(0).isPossible());
        assertEquals(3000, rows.get(0).getPlaytime());
        assertEquals("/v/b", rows.get(1).getPath());
        assertEquals("4", rows.get(1).getContId());
        assertEquals("5", rows.get(1).getSeqNo());
        // A row that differs from the stored b row only in playtime and ids must raise a
        // constraint error. insertList therefore replaces nothing, and the test fails if the call
        // returns.
        try {
            list.insertList(Collections.singletonList(new PlaylistInformation(false, "b", "/v/b", 1, true, "-1", "-1")));
            fail("insertList replaces nothing");
        } catch (SQLiteConstraintException expected) {
        }
        list.deleteAll();
        assertTrue(list.getAll().isEmpty());
    }

    @Test
    public void version1DatabaseOpensThroughMigration() {
        // The file takes the name Room opens. Creating it before getInstance makes Room open this
        // file instead of creating one.
        File file = ctx.getDatabasePath("PlayInformation");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 1 schema is built by hand: only PlayInformation, keyed on name and size
        // together.
        v1.execSQL("CREATE TABLE `PlayInformation` (`file_name` TEXT NOT NULL, `file_size` INTEGER NOT NULL, `file_position` INTEGER NOT NULL, PRIMARY KEY(`file_name`, `file_size`))");
        // Room keeps its schema identity in this table, so an old-style identity row is written
        // just as a version 1 install would have it.
        v1.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        v1.execSQL("INSERT INTO room_master_table (id,identity_hash) VALUES(42, 'version1')");
        v1.execSQL("INSERT INTO PlayInformation VALUES('old.mp4', 42, 1234)");
        // User version 1 is what makes Room migrate the file when it is opened.
        v1.setVersion(1);
        v1.close();

        AppDatabase db = AppDatabase.getInstance(ctx);
        assertEquals(1234, db.playInformationDao().findByNameAndSize("old.mp4", 42).getFilePosition());
        // The playlist table does not exist in version 1, so accepting a row shows the migration
        // created it.
        db.playlistInformationDao().insertAll(new PlaylistInformation(false, "c", "/v/c", 5, true, "-1", "-1"));
        assertEquals("c", db.playlistInformationDao().getAll().get(0).getName());
        // The file now reports version 2, so the migration was completed and recorded.
        assertEquals(2, db.getOpenHelper().getReadableDatabase().getVersion());
    }
}
