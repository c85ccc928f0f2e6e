/*
 * Robolectric tests for the storage box's download page. Each test opens InventoryActivity on view
 * 3 and queues two downloads through the app's download binder against the harness server. It then
 * drives the page's row buttons, select-and-delete mode, the back key and a lost binder, checking
 * both the drawn rows and the controller's queue. setUp replaces the static page fragments and
 * builds a new DlHarness, and tearDown closes it. The row, text, state and names helpers build row
 * views anew on every call, so each check reads what the adapter would draw at that moment.
 */
package app.download.ui;

import static com.DradeLio.download.DlHarness.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.download.DlHarness;
import com.DradeLio.download.DownloadController;
import com.DradeLio.download.DownloadInfo;
import com.DradeLio.download.DownloadService;
import com.DradeLio.storagebox.InventoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DlPageTest {
    /**
     * Built in setUp and closed in tearDown; its app, server settings and target files back every
     * test.
     */
    private DlHarness h;
    /**
     * Read once from the binder in setUp. The last test later sets the binder to null but keeps
     * using this reference to the same controller.
     */
    private DownloadController queue;
    private ActivityController<InventoryActivity> box;
    private InventoryActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Robolectric's spinner shadow re-reports every setSelection, which the sort listener calls.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The storage box keeps its pages in static fields, which outlive a test.
        for (String[] p : new String[][]{{"videoListFragment", "VideoListFragment"}, {"bookshelfFragment", "BookshelfFragment"},
                {"musicFragment", "MusicFragment"}, {"downloadFragment", "DownloadFragment"}}) {
            // Each static page field gets a new instance of the named fragment class by
            // reflection. This way a test never sees a page left attached to an earlier test's
            // activity.
            Field f = InventoryActivity.class.getDeclaredField(p[0]);
            f.setAccessible(true);
            f.set(null, Class.forName("app.download.ui." + p[1]).getDeclaredConstructor().newInstance());
        }
        h = new DlHarness();
        queue = WeStoreApp.mDownloadBinder.getDownloadManager();
    }

    @After
    public void tearDown() throws Exception {
        // The null check covers a setUp that threw before the harness existed.
        if (h != null) h.close();
    }

    /** Opens the storage box on the Downloads page, queues two slow items and comes back to it. */
    private void openWithTwo() throws Exception {
        // The page tests use VIEW_ID 1 for the bookshelf and 2 for music; 3 opens the page on
        // which a DownloadFragment is found below.
        Intent intent = new Intent(h.app, InventoryActivity.class).putExtra("VIEW_ID", 3);
        box = Robolectric.buildActivity(InventoryActivity.class, intent).setup();
        activity = box.get();
        DownloadFragment page = null;
        // If no attached fragment is a DownloadFragment, page stays null and the next line throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DownloadFragment) page = (DownloadFragment) f;
        list = page.getView().findViewById(R.id.content_download_listview);
        // The page starts empty, so every row seen later comes from the two downloads queued here.
        assertEquals(0, list.getAdapter().getCount());

        // Item 501 is served as 3,000,000 bytes and 502 as 50,000; startDownload is given the same
        // sizes.
        h.serve("501", "1", 3_000_000);
        h.serve("502", "1", 50_000);
        h.server.msPerChunk = 50;
        // Queue order follows call order: row 0 is a.pdf, shown as a, and row 1 is b.mp3, shown as
        // b.
        WeStoreApp.mDownloadBinder.startDownload("file", "501", "", "Docs", "1", "a.pdf", 3_000_000, "", "");
        WeStoreApp.mDownloadBinder.startDownload("music", "502", "", "Album", "1", "b.mp3", 50_000, "", "");
        // The pause/resume cycle lets the page reload its list. The wait then needs two rows, with
        // row 0 in its downloading state.
        box.pause().resume();
        until(() -> list.getAdapter().getCount() == 2 && state(0).equals("내려받기 중"));
        h.server.msPerChunk = 1000;   // both stay queued while the test acts on them
    }

    /**
     * Passes no convertView, so the result reflects the adapter's current data; clicks land on
     * this throwaway view's buttons.
     */
    private View row(int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private String text(int i, int id) {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    private String state(int i) {
        return text(i, R.id.content_download_listview_col_DownloadStateText);
    }

    /**
     * Labels in adapter order, drawn without extensions.
     */
    private List<String> names() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(text(i, R.id.content_download_listview_col_name));
        return out;
    }

    @Test
    public void listsTheQueueAndPauseRetryCancelActOnARow() throws Exception {
        openWithTwo();
        assertEquals(List.of("a", "b"), names());
        assertEquals("내려받기 준비 중", state(1));
        // Row 0 is the active download, so its percent and size fields are filled, the size as
        // done / total.
        assertTrue(text(0, R.id.content_download_listview_col_percent).endsWith("%"));
        assertTrue(text(0, R.id.content_download_listview_col_filesize_state).contains(" / "));

        // Pausing must change both the DownloadInfo state and the drawn state text, and then show
        // the retry button.
        row(0).findViewById(R.id.content_download_listview_button_pause).performClick();
        DownloadInfo a = queue.getDownloadQueue().get(0);
        until(() -> a.state == DownloadInfo.State.DOWNLOAD_PAUSE && state(0).equals("내려받기 일시중지"));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.content_download_listview_button_try).getVisibility());

        // Cancelling row 1 removes it from both the list and the controller's queue.
        row(1).findViewById(R.id.content_download_listview_button_cancel).performClick();
        until(() -> names().equals(List.of("a")));
        assertEquals(1, queue.getDownloadQueue().size());

        // With no delay per chunk, the retried item finishes at once and leaves both the queue and
        // the list.
        h.server.msPerChunk = 0;
        row(0).findViewById(R.id.content_download_listview_button_try).performClick();
        until(() -> queue.getDownloadQueue().isEmpty() && list.getAdapter().getCount() == 0);
        // The finished file must match the served bytes exactly, and the cancelled music file must
        // never have been written.
        assertArrayEquals(Files.readAllBytes(h.served.toPath().resolve("501_1")),
                Files.readAllBytes(h.target("file", "Docs", "a.pdf").toPath()));
        assertFalse(h.target("music", "Album", "b.mp3").exists());
    }

    @Test
    public void selectedRowsAreDeletedFromTheQueue() throws Exception {
        openWithTwo();
        // Select mode is entered before the row click, so the click marks row 1 instead of acting
        // on it.
        activity.findViewById(R.id.checkBoxImageView).performClick();
        until(() -> true);
        list.performItemClick(row(1), 1, 0);
        activity.findViewById(R.id.removeImageView).performClick();
        // Removal asks first; the positive button deletes only the marked row 1 (item 502),
        // leaving 501.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> names().equals(List.of("a")));
        assertEquals(1, queue.getDownloadQueue().size());
        assertEquals("501", queue.getDownloadQueue().get(0).contentId);
        list.performItemClick(row(0), 0, 0);   // select mode has ended with the deletion
        assertFalse(((DownloadFragment.DownloadAdapter) list.getAdapter()).getItem(0).selected);
    }

    @Test
    public void cancelAfterOneBackPressEndsTheExitWindow() throws Exception {
        openWithTwo();
        h.network(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // One back press opens the exit window. The cancel must close it, so after 3 seconds of
        // idle looper time a second press again counts as a first one and the activity keeps
        // running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        row(1).findViewById(R.id.content_download_listview_button_cancel).performClick();
        until(() -> names().equals(List.of("a")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);   // a single press again: no exit
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutABinderTheRowsStayAndRetryUsesTheServiceController() throws Exception {
        openWithTwo();
        row(0).findViewById(R.id.content_download_listview_button_pause).performClick();
        DownloadInfo a = queue.getDownloadQueue().get(0);
        until(() -> a.state == DownloadInfo.State.DOWNLOAD_PAUSE);
        // The service runs with its queue, but the app's binding has not delivered a binder.
        WeStoreApp.mDownloadBinder = null;
        // The shadowed bind to DownloadService is given a null binder, so resume cannot restore
        // WeStoreApp.mDownloadBinder.
        shadowOf(h.app).setComponentNameAndServiceForBindService(new ComponentName(h.app, DownloadService.class), null);
        box.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both rows stay listed after the resume even without a binder.
        assertEquals(List.of("a", "b"), names());
        // Retry on the paused row must still restart it, reaching DOWNLOADING through the
        // service's controller.
        row(0).findViewById(R.id.content_download_listview_button_try).performClick();
        until(() -> a.state == DownloadInfo.State.DOWNLOADING);
    }
}
