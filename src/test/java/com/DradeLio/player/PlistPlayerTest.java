/*
 * Tests the player activity. Each test builds an Intent with a list of PlaylistItem files and a
 * loop mode, launches player through Robolectric, and drives playback by calling the VideoView's
 * completion listener by hand. Positions kept through PlayInformationDao are read back to check
 * resuming and saving, and PlistDbReset clears that state around every test. Loop 0 stops after
 * the last item, 1 repeats the current item and 2 restarts the list.
 */
package com.DradeLio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.DradeLio.R;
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
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import app.playback.db.PlayInformation;
import app.playback.db.PlayInformationDao;
import playlist.PlaylistItem;

@RunWith(RobolectricTestRunner.class)
public class PlistPlayerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Both annotations make the reset run before and after each test, so no test sees positions
     * kept by another.
     */
    @Before
    @After
    public void reset() throws Exception {
        PlistDbReset.reset();
    }

    private PlaylistItem item(String name) throws Exception {
        File f = new File(ctx.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writing 100 zero bytes gives the file a size of 100, which matches the size in
            // findByNameAndSize("a.mp4", 100).
            out.write(new byte[100]);
        }
        return new PlaylistItem(false, name, f.getAbsolutePath(), 1000, true);
    }

    private ActivityController<player> start(int loop, PlaylistItem... items) {
        Intent intent = new Intent(ctx, player.class)
                .putExtra("playlist", new ArrayList<>(Arrays.asList(items)))
                .putExtra("loop", loop);
        // setup takes the activity through create, start and resume, so playback has begun when
        // this returns.
        return Robolectric.buildActivity(player.class, intent).setup();
    }

    private static VideoView videoOf(player p) {
        return p.findViewById(R.id.player_videoView);
    }

    private static String playing(player p) {
        // The shadow records the path given to the VideoView, and only the file name is compared.
        return new File(shadowOf(videoOf(p)).getVideoPath()).getName();
    }

    private static void complete(player p) {
        // Calls the registered listener directly, with a null MediaPlayer, as if the current item
        // had ended.
        shadowOf(videoOf(p)).getOnCompletionListener().onCompletion(null);
    }

    private PlayInformationDao positions() {
        return AppDatabase.getInstance(ctx).playInformationDao();
    }

    @Test
    public void playsInOrderAndStopsAtTheEndWithoutLoop() throws Exception {
        player p = start(0, item("a.mp4"), item("b.mp4")).get();
        assertEquals("a.mp4", playing(p));
        assertEquals(ShadowVideoView.START, shadowOf(videoOf(p)).getCurrentVideoState());
        complete(p);
        assertEquals("b.mp4", playing(p));
        assertFalse(p.isFinishing());
        // With loop 0, completing the last item finishes the activity.
        complete(p);
        assertTrue(p.isFinishing());
    }

    @Test
    public void loopOneRepeatsTheItemAndLoopTwoTheList() throws Exception {
        player one = start(1, item("a.mp4"), item("b.mp4")).get();
        complete(one);
        // With loop 1, completion replays the same item.
        assertEquals("a.mp4", playing(one));

        player all = start(2, item("a.mp4"), item("b.mp4")).get();
        complete(all);
        // With loop 2, two completions on a two-item list wrap back to the first item.
        complete(all);
        assertEquals("a.mp4", playing(all));
        assertFalse(all.isFinishing());
    }

    @Test
    public void resumesFromTheKeptPositionAndKeepsItWhenLeaving() throws Exception {
        // A kept position of 5000 for a.mp4 with size 100 must be where playback starts.
        positions().insertAll(new PlayInformation("a.mp4", 100, 5000));
        ActivityController<player> c = start(0, item("a.mp4"));
        player p = c.get();
        assertEquals(5000, videoOf(p).getCurrentPosition());

        videoOf(p).seekTo(8000);
        // Pausing stores the current position, here 8000.
        c.pause();
        assertEquals(8000, positions().findByNameAndSize("a.mp4", 100).getFilePosition());

        c.resume();
        complete(p); // a finished item starts over next time
        assertTrue(p.isFinishing());
        // Once an item has completed, its kept position is 0 after the next pause.
        c.pause();
        assertEquals(0, positions().findByNameAndSize("a.mp4", 100).getFilePosition());
    }

    @Test
    public void tappingAListedItemPlaysItAndKeepsTheLeftOnesPosition() throws Exception {
        player p = start(0, item("a.mp4"), item("b.mp4")).get();
        videoOf(p).seekTo(3000);
        RecyclerView list = p.findViewById(R.id.player_recyclerView);
        PlistDbReset.settle();
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        // Sends a down and an up event 50 ms apart at the center of row 1, which the list treats
        // as a tap on b.mp4.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("b.mp4", playing(p));
        // Switching to another item stores the left item's position, here 3000 for a.mp4.
        assertEquals(3000, positions().findByNameAndSize("a.mp4", 100).getFilePosition());
    }
}
