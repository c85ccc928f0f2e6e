/*
 * Drives the video page of InventoryActivity end to end under Robolectric. Each test writes real
 * files into the folder from videos(), starts the activity, finds its VideoListFragment, and works
 * the list through clicks, dialogs and broadcasts. It then checks both the row labels shown and
 * the files left on disk. The BoxFixtures helpers write, start, shows and until create the files,
 * start the activity, compare labels, and wait for a condition while background work finishes.
 */
package app.download.ui;

import static com.DradeLio.storagebox.BoxFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.DradeLio.R;
import com.DradeLio.storagebox.InventoryActivity;
import com.DradeLio.playlist.PlaylistActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class BoxVideoPageTest {
    private File dir;
    private ActivityController<InventoryActivity> ctl;
    private InventoryActivity a;
    private VideoListFragment page;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        dir = videos();
    }

    @After
    public void tearDown() {
        // Pausing, stopping and destroying the activity after each test, and clearing the spinner
        // property, keeps one test's activity and settings from reaching the next.
        if (ctl != null) ctl.pause().stop().destroy();
        ctl = null;
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private void open() {
        ctl = start(null);
        a = ctl.get();
        // The page is found among the activity's fragments rather than by tag; if several match,
        // the last one is kept.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof VideoListFragment) page = (VideoListFragment) f;
        list = page.getView().findViewById(R.id.listview);
    }

    private void tap(int row) {
        // Calls the list's item click listener with a null view, so a row can be tapped without
        // being laid out on screen.
        list.performItemClick(null, row, 0);
    }

    private String selectBarText() {
        return ((TextView) a.findViewById(R.id.itemText)).getText().toString();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the positive button run before the test
        // checks the files.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSortedFoldersOpenWithParentRowAndTheirRowsGetLoaded() throws Exception {
        write(dir, "b.mp4", 10);
        write(dir, "a.mp4", 10);
        write(dir, "z/c.mp4", 10);
        open();
        // Rows are sorted by name with the folder z among the files, and labels drop the .mp4
        // extension.
        shows(list, "a", "b", "z");
        tap(2);
        // Inside a folder the first row is "..", which tap(0) later uses to go back up.
        shows(list, "..", "c");
        // the item task still runs after the folder change and marks the new row loaded
        VideoListFragment.ListItem row = page.itemAdapter.getItem(1);
        Field loaded = VideoListFragment.ListItem.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // getView binds row 1 again on each poll while the test waits for its loaded flag to turn
        // true.
        until(() -> { list.getAdapter().getView(1, null, list); return getBoolean(loaded, row); });
        tap(0);
        shows(list, "a", "b", "z");
    }

    /**
     * Wrapping the checked exception lets this reflective read run inside the until lambda.
     */
    private static boolean getBoolean(Field f, Object o) {
        try {
            return f.getBoolean(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void longPressRenameKeepsExtensionAndDropsPunctuation() throws Exception {
        write(dir, "a.mp4", 10);
        open();
        shows(list, "a");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.edittext_contentrename_editvalue);
        // The dash and exclamation mark are dropped and the old .mp4 extension is kept, so the
        // result is myclip.mp4.
        name.setText("my-clip!");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(new File(dir, "myclip.mp4").exists());
        assertFalse(new File(dir, "a.mp4").exists());
        shows(list, "myclip");
    }

    @Test
    public void selectedRowsAreCountedAndDeletedAfterConfirmation() throws Exception {
        write(dir, "a.mp4", 10);
        write(dir, "b.mp4", 10);
        open();
        shows(list, "a", "b");
        // After the check box is clicked, a tap selects the row and the select bar shows the
        // count.
        a.findViewById(R.id.checkBoxImageView).performClick();
        tap(0);
        assertEquals("1개 선택", selectBarText());
        a.findViewById(R.id.removeImageView).performClick();
        confirm();
        assertFalse(new File(dir, "a.mp4").exists());
        shows(list, "b");
    }

    @Test
    public void backupCopiesIntoTheCreatedSubfoldersThenDeletesOriginalsWhenTold() throws Exception {
        write(dir, "b.mp4", 10);
        write(dir, "z/c.mp4", 20);
        write(dir, "z/deep/d.mp4", 30);
        open();
        shows(list, "b", "z");
        a.findViewById(R.id.checkBoxImageView).performClick();
        // Select-all marks both top-level rows, so the folder z counts as one item however many
        // files it holds.
        a.findViewById(R.id.allSelectLayout).performClick();
        assertEquals("2개 선택", selectBarText());

        // This folder is two levels above the video folder, so the backup target lies outside the
        // tree being copied.
        File out = new File(dir.getParentFile().getParentFile(), "backup");
        out.mkdirs();
        VideoListFragment.CopyFileTask task = page.new CopyFileTask();
        Field f = VideoListFragment.class.getDeclaredField("copyTask");
        f.setAccessible(true);
        // The task is placed in the page's private copyTask field by reflection, where the page
        // would hold its own copy task.
        f.set(page, task);
        shadowOf(MimeTypeMap.getSingleton()).clearMappings();   // names stay as given
        for (String path : new String[]{"b.mp4", "c.mp4", "deep/d.mp4"}) {
            File target = new File(out, path);   // a ParcelFileDescriptor cannot close here
            // Each expected target Uri gets a stream onto a real file, so the copied lengths can
            // be checked on disk.
            shadowOf(a.getContentResolver()).registerOutputStreamSupplier(Uri.fromFile(target), () -> {
                try {
                    return new FileOutputStream(target);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        task.execute(DocumentFile.fromFile(out));
        // The next dialog shows up once the copy is done, so waiting for it keeps the file checks
        // from racing the copy.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(10, new File(out, "b.mp4").length());
        assertEquals(20, new File(out, "c.mp4").length());
        // The selected folder z is copied by its contents: c.mp4 lands directly in backup, while
        // deep keeps its own subfolder.
        assertEquals(30, new File(out, "deep/d.mp4").length());
        assertFalse(new File(out, "d.mp4").exists());
        confirm();
        assertFalse(new File(dir, "b.mp4").exists());
        // Confirming removes the selected originals, including the folder z and everything in it.
        assertFalse(new File(dir, "z").exists());
    }

    @Test
    public void finishedDownloadOfItsKindReloadsTheList() throws Exception {
        write(dir, "a.mp4", 10);
        open();
        shows(list, "a");
        write(dir, "n.mp4", 10);
        // A download broadcast for the category "file" makes the page list its folder again, which
        // picks up n.mp4.
        a.sendBroadcast(new Intent("com.WeStoreQC.download.SEND_BROAD_CAST").putExtra("CATEGORY", "file"));
        shows(list, "a", "n");
    }

    @Test
    public void pausedWhileTheListLoadsStillLoadsItWhenBack() throws Exception {
        open();
        // This file is written after the first listing, so only the reload triggered below can
        // show it.
        write(dir, "a.mp4", 10);
        Method find = FileManager.class.getDeclaredMethod("findCategory", String.class);
        find.setAccessible(true);
        // The lock is the category object that FileManager.findCategory returns. While the test
        // holds it, the page is paused and stopped with its reload still pending.
        synchronized (find.invoke(FileManager.getInstance(), "file")) {   // holds the reload in its listing
            a.sendBroadcast(new Intent("com.WeStoreQC.download.SEND_BROAD_CAST").putExtra("CATEGORY", "file"));
            shadowOf(Looper.getMainLooper()).idle();
            ctl.pause().stop();
        }
        ctl.start().resume();
        // The reload held back during the pause still completes after resume, so "a" appears.
        shows(list, "a");
    }

    @Test
    public void moveButtonOnTheEmptyPageOnlyReturnsToTheSite() throws Exception {
        open();
        until(() -> page.getView().findViewById(R.id.emptyVideoFrameLayout).getVisibility() == View.VISIBLE);
        page.getView().findViewById(R.id.moveVideoButton).performClick();
        // The result intent carries the RETURN extra and no activity is started, so the button
        // only reports back to the caller.
        assertEquals("GO_VIDEO_SITE", shadowOf(a).getResultIntent().getStringExtra("RETURN"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void menuDeleteInAFolderRemovesTheCheckedRow() throws Exception {
        write(dir, "z/c.mp4", 10);
        write(dir, "z/d.mp4", 10);
        open();
        shows(list, "z");
        tap(0);
        shows(list, "..", "c", "d");
        a.findViewById(R.id.checkBoxImageView).performClick();
        // Row 0 is "..", so row 2 is d.mp4.
        tap(2);
        // Menu item id 10 is the delete entry that the page handles in onOptionsItemSelected.
        page.onOptionsItemSelected(new RoboMenuItem(10));
        confirm();
        assertFalse(new File(dir, "z/d.mp4").exists());
        shows(list, "..", "c");
    }

    @Test
    public void clipWithoutDurationGoesToThePlaylist() throws Exception {
        write(dir, "a.mp4", 10);
        open();
        shows(list, "a");
        a.findViewById(R.id.checkBoxImageView).performClick();
        tap(0);
        // The 10-byte clip has no duration to read, yet adding the selection still opens
        // PlaylistActivity.
        a.findViewById(R.id.storagePlaylistAdd).performClick();
        assertEquals(PlaylistActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedBackupCopyIsReportedAndNoDeletionOffered() throws Exception {
        write(dir, "b.mp4", 10);
        open();
        shows(list, "b");
        a.findViewById(R.id.checkBoxImageView).performClick();
        tap(0);
        File out = new File(dir.getParentFile().getParentFile(), "backup");
        out.mkdirs();
        VideoListFragment.CopyFileTask task = page.new CopyFileTask();
        Field f = VideoListFragment.class.getDeclaredField("copyTask");
        f.setAccessible(true);
        f.set(page, task);
        shadowOf(MimeTypeMap.getSingleton()).clearMappings();
        shadowOf(a.getContentResolver()).registerOutputStreamSupplier(Uri.fromFile(new File(out, "b.mp4")), () -> new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Every write fails, so the copy of b.mp4 cannot complete.
                throw new IOException("no space left");   // storage full
            }
        });
        task.execute(DocumentFile.fromFile(out));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // A failure dialog appears instead of the delete question, and neither a partial copy nor
        // a deleted original is left behind.
        assertEquals("파일 복사에 실패했습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(new File(out, "b.mp4").exists());
        assertTrue(new File(dir, "b.mp4").exists());
    }
}
