/*
 * Drives PlaylistActivity under Robolectric. Each test saves rows through PlaylistManager, clears
 * the singletons to mimic a new process, then opens the screen and checks its RecyclerView rows,
 * dialogs and started player intents. Paths under /gone are never created on disk. Their rows must
 * turn grey once the asynchronous availability check posts back, so tests poll with await instead
 * of asserting at once. The database is reset both before and after every test, so saved rows
 * never leak between tests.
 */
package com.DradeLio.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.DradeLio.R;
import com.DradeLio.player.player;
import com.DradeLio.playerdb.AppDatabase;
import com.DradeLio.playerdb.PlistDbReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.playback.db.PlaylistInformation;
import playlist.PlaylistAdapter;
import playlist.PlaylistItem;
import playlist.PlaylistManager;

@RunWith(RobolectricTestRunner.class)
public class PlistScreenTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<PlaylistActivity> controller;
    private PlaylistActivity activity;
    private RecyclerView list;

    @Before
    @After
    public void reset() throws Exception {
        PlistDbReset.reset();
    }

    /** Saves the rows as an earlier run would have, then opens the screen in a "new process". */
    private void open(String... paths) throws Exception {
        // Only paths outside /gone get a real 16-byte file, which makes those rows present and the
        // others missing.
        for (String path : paths) {
            if (!path.startsWith("/gone")) {
                try (FileOutputStream out = new FileOutputStream(path)) {
                    out.write(new byte[16]);
                }
            }
            // The 61000 ms duration is what row 0 must later show as 00:01:01 (61 s is one minute
            // and one second).
            PlaylistManager.getInstance(ctx).addItem(new PlaylistItem(false, new File(path).getName(), path, 61000, true));
        }
        // Dropping the manager after saving makes the activity start without the in-memory list.
        // It has to come up with the saved rows, as it would after a restart.
        PlistDbReset.reset();
        controller = Robolectric.buildActivity(PlaylistActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.playlist_recyclerView);
    }

    private String local(String name) {
        return new File(ctx.getFilesDir(), name).getAbsolutePath();
    }

    private RecyclerView.ViewHolder holder(int pos) {
        // Settling first lets pending layout passes run. Without it,
        // findViewHolderForAdapterPosition can return null for a row that is not laid out yet.
        PlistDbReset.settle();
        return list.findViewHolderForAdapterPosition(pos);
    }

    private View row(int pos) {
        return holder(pos).itemView;
    }

    private boolean greyed(int pos) {
        // Casts the row background to ColorDrawable and counts the row as missing only when that
        // colour is exactly Color.GRAY.
        return ((ColorDrawable) row(pos).findViewById(R.id.playlistdata_layout).getBackground()).getColor() == Color.GRAY;
    }

    private List<String> saved() {
        List<String> names = new ArrayList<>();
        for (PlaylistInformation row : AppDatabase.getInstance(ctx).playlistInformationDao().getAll()) names.add(row.getName());
        return names;
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void savedRowsShowWithAvailabilityAndMissingOnesOfferDeletion() throws Exception {
        open(local("here.mp4"), "/gone/away.mp4");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("here.mp4", ((TextView) row(0).findViewById(R.id.playlistdata_filename)).getText().toString());
        assertEquals("00:01:01", ((TextView) row(0).findViewById(R.id.playlistdata_duration)).getText().toString());
        // Row 1's file does not exist, but the grey only arrives after the background check posts,
        // so the assertion polls. Row 0's file exists and must stay ungreyed.
        assertTrue(PlistDbReset.await(() -> greyed(1)));
        assertTrue(!greyed(0));

        // Play on a missing row opens a dialog instead of the player. Its positive button removes
        // the row from the adapter and from the manager, leaving only here.mp4.
        row(1).findViewById(R.id.playlistdata_playbutton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlistDbReset.settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("here.mp4", PlaylistManager.getInstance(ctx).getItems().get(0).getName());
    }

    @Test
    public void aRowRecycledWhileTheLastCheckRunsShowsOnlyItsOwnItem() throws Exception {
        open("/gone/old.mp4", local("new.mp4"));
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        PlaylistAdapter.PlaylistViewHolder h = (PlaylistAdapter.PlaylistViewHolder) holder(0);
        // Binding row 0 starts a check on a missing file. Rebinding the same holder to row 1
        // before that check ends means the late result must not grey the holder or change what it
        // plays.
        adapter.onBindViewHolder(h, 0); // still checking the missing file when scrolled onto row 1
        adapter.onBindViewHolder(h, 1);
        // The real sleep lets the stale check finish on its thread; settle then runs whatever it
        // posted.
        Thread.sleep(500);
        PlistDbReset.settle();
        assertTrue(!greyed(0));
        h.itemView.findViewById(R.id.playlistdata_playbutton).performClick();
        // The rebound holder must start the player with new.mp4, the item it now shows, and not
        // with old.mp4.
        assertPlayer(started(), PlaylistActivity.getLoopMode(), "new.mp4");
    }

    @Test
    public void loopButtonCyclesAndPlayButtonsStartThePlayer() throws Exception {
        open(local("one.mp4"), "/gone/two.mp4", local("three.mp4"));
        View loop = activity.findViewById(R.id.playlist_controll_loopbtn);
        // The mode cycles 0, 1, 2 and back to 0. The fourth click leaves it at 1, the value the
        // player intents below must carry.
        loop.performClick();
        assertEquals(1, PlaylistActivity.getLoopMode());
        loop.performClick();
        assertEquals(2, PlaylistActivity.getLoopMode());
        loop.performClick();
        assertEquals(0, PlaylistActivity.getLoopMode());
        loop.performClick();

        activity.findViewById(R.id.playlist_controll_playbtn).performClick();
        // With no row checked, play starts no activity.
        assertEquals(null, started()); // nothing checked: only a toast
        row(2).findViewById(R.id.playlistdata_checkbox).performClick();
        activity.findViewById(R.id.playlist_controll_playbtn).performClick();
        // Only the checked row is sent, so the playlist holds just three.mp4, with loop 1.
        assertPlayer(started(), 1, "three.mp4");

        // Waiting until two.mp4 is greyed lets play-all skip it, leaving one.mp4 and three.mp4 in
        // list order.
        assertTrue(PlistDbReset.await(() -> greyed(1)));
        activity.findViewById(R.id.playlist_controll_playallbtn).performClick();
        assertPlayer(started(), 1, "one.mp4", "three.mp4");

        row(0).findViewById(R.id.playlistdata_playbutton).performClick();
        assertPlayer(started(), 1, "one.mp4");
    }

    /**
     * Checks the target class and the loop extra (-1 when absent). It also checks the names, in
     * order, of the serialized playlist list.
     */
    private void assertPlayer(Intent intent, int loop, String... names) {
        assertEquals(player.class.getName(), intent.getComponent().getClassName());
        assertEquals(loop, intent.getIntExtra("loop", -1));
        List<PlaylistItem> items = (List<PlaylistItem>) intent.getSerializableExtra("playlist");
        assertEquals(names.length, items.size());
        for (int i = 0; i < names.length; i++) assertEquals(names[i], items.get(i).getName());
    }

    @Test
    public void editsReorderRemoveDeleteAndAreSavedOnLeaving() throws Exception {
        open(local("a.mp4"), local("b.mp4"), local("c.mp4"), local("d.mp4"));
        row(3).findViewById(R.id.playlistdata_checkbox).performClick();
        activity.findViewById(R.id.playlist_controll_deletebtn).performClick();
        // Deleting the checked d.mp4 is written to the database at once.
        assertEquals(List.of("a.mp4", "b.mp4", "c.mp4"), saved());

        ItemTouchHelper.Callback touch = activity.swipeCallback;
        // Moving row 0 to 2 turns a, b, c into b, c, a. Swiping the new row 0 then removes b,
        // which leaves c, a.
        touch.onMove(list, holder(0), holder(2));
        touch.onSwiped(holder(0), ItemTouchHelper.LEFT);
        assertEquals(2, list.getAdapter().getItemCount());
        // Reordering and swiping change only the screen's list; the database still holds a, b, c.
        assertEquals(List.of("a.mp4", "b.mp4", "c.mp4"), saved());

        // Pausing and stopping the activity is what writes the edited order.
        controller.pause().stop();
        assertEquals(List.of("c.mp4", "a.mp4"), saved());
    }
}
