/*
 * Checks that PlaylistManager, obtained through getInstance, saves its item order to the database.
 * It also checks that load, after a fresh start, refills the very list callers already hold and
 * drops anything that was not saved. PlistDbReset.reset runs before and after the test, so it
 * starts and ends from the state that reset gives.
 */
package playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.DradeLio.playerdb.PlistDbReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlistManagerStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() throws Exception {
        PlistDbReset.reset();
    }

    @Test
    public void savedOrderComesBackIntoTheSameListAfterRestart() throws Exception {
        PlaylistManager m = PlaylistManager.getInstance(ctx);
        m.addItem(new PlaylistItem(false, "a.mp4", "/v/a.mp4", 1000, true));
        m.addItem(new PlaylistItem(false, "b.mp4", "/v/b.mp4", 2000, true));
        m.addItem(new PlaylistItem(false, "again.mp4", "/v/a.mp4", 1000, true)); // same path: skipped
        // getItems returns the live list, so this swap puts b first before saving; the duplicate
        // path was never added, leaving two items.
        Collections.swap(m.getItems(), 0, 1);
        m.saveToDatabase();

        PlistDbReset.reset(); // a new process
        PlaylistManager again = PlaylistManager.getInstance(ctx);
        ArrayList<PlaylistItem> held = again.getItems();
        held.add(new PlaylistItem(false, "stale.mp4", "/v/stale.mp4", 1, true));
        // load replaces the contents in place: the stale item added to held disappears and held
        // stays the same object.
        again.load();

        assertSame(held, again.getItems());
        assertEquals(2, held.size());
        assertEquals("b.mp4", held.get(0).getName());
        assertEquals("/v/a.mp4", held.get(1).getPath());
        assertEquals(1000, held.get(1).getDuration());
    }
}
