/*
 * Robolectric tests for the bookshelf page (view 1), run over real files that PagesTestSupport
 * creates under the book category folder. Each test writes files or zips, opens the activity and
 * waits for the page view. It then clicks, long-presses, selects, deletes, backs up or broadcasts,
 * checking row labels, started intents, dialogs and the files on disk. category must run in setUp
 * before open, because it rebuilds the FileManager and the folder the page lists. tearDown takes
 * the activity through pause, stop and destroy.
 */
package app.download.ui;

import static app.download.ui.PagesTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.DradeLio.R;
import com.DradeLio.comicviewer.CommicActivity;
import com.DradeLio.storagebox.InventoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PagesBookshelfTest {
    /**
     * Holds the backup targets; JUnit removes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File book;
    private ActivityController<InventoryActivity> controller;
    private InventoryActivity activity;
    private BookshelfFragment page;

    @Before
    public void setUp() throws Exception {
        // A new FileManager and an empty book folder for every test.
        book = category("book");
    }

    @After
    public void tearDown() {
        // The pages are static in InventoryActivity: the next test's activity adds them again.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * start(1) opens the bookshelf page. The wait ends once the fragment has a view, which list()
     * needs.
     */
    private void open() throws Exception {
        controller = start(1);
        activity = controller.get();
        page = page(activity, BookshelfFragment.class);
        until(() -> page.getView() != null);
    }

    private void click(int row) throws Exception {
        ListView lv = list(page);
        // Clicks by position with no row view. The wait that follows runs posted main-thread work
        // before the caller checks the result.
        lv.performItemClick(null, row, 0);
        until(() -> true);
    }

    @Test
    public void listsSortedAndWalksFolders() throws Exception {
        file(book, "b.pdf");
        file(book, "Vol/c.pdf");
        file(book, "a.pdf");
        open();
        // Vol is listed before a and b although it was written between them, so the list is
        // sorted. Labels drop the .pdf extension.
        shows(page, "Vol", "a", "b");
        // Row 1 (a.pdf) sits on the first volume, so its storage label is the local one.
        assertEquals(activity.getString(R.string.storage_local), storageLabel(list(page), 1));

        // Row 0 enters Vol, which shows a '..' row and then c; clicking '..' at row 0 returns to
        // the top.
        click(0);
        shows(page, "..", "c");
        click(0);
        shows(page, "Vol", "a", "b");
    }

    @Test
    public void comicZipOpensTheReader() throws Exception {
        // A zip holding only .jpg entries counts as a comic: clicking it starts CommicActivity
        // with a CONTENT_INDEX extra.
        zip(book, "comic.zip", "001.jpg", "002.jpg");
        open();
        shows(page, "comic");
        click(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommicActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("CONTENT_INDEX"));
    }

    @Test
    public void zipOfZipsOpensTheUnzipDialog() throws Exception {
        // A zip whose entries are themselves zips opens ZipDialog instead of a reader.
        zip(book, "pack.zip", "one.zip", "two.zip");
        open();
        shows(page, "pack");
        click(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ZipDialog);
    }

    @Test
    public void pdfGoesToAViewerThroughTheFileProvider() throws Exception {
        file(book, "doc.pdf");
        open();
        shows(page, "doc");
        click(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("application/pdf", next.getType());
        // The pdf goes out through the fileProvider authority with read permission granted, at a
        // path ending in the book folder.
        assertEquals("com.DradeLio.fileProvider", next.getData().getAuthority());
        assertTrue(next.getData().getPath().endsWith("/Wedisk/book/doc.pdf"));
        assertTrue((next.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void longPressRenameKeepsTheExtension() throws Exception {
        file(book, "old.pdf");
        open();
        shows(page, "old");
        ListView lv = list(page);
        // The long-click listener is called directly with no row view; it opens the rename dialog.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        Dialog dlg = ShadowDialog.getLatestDialog();
        EditText name = dlg.findViewById(R.id.edittext_contentrename_editvalue);
        // new.name! loses its dot and exclamation mark to become newname, and the original .pdf is
        // added back, giving newname.pdf on disk.
        name.setText("new.name!");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shows(page, "newname");
        assertTrue(new File(book, "newname.pdf").exists());
    }

    @Test
    public void deleteAsksThenRemovesTheEmptiedFolderButNotTheCategory() throws Exception {
        file(book, "Vol/c.pdf");
        open();
        shows(page, "Vol");
        click(0);
        shows(page, "..", "c");

        // Select mode first, then row 1 (c) is marked, then remove. The file must still exist
        // while the question is showing.
        activity.findViewById(R.id.checkBoxImageView).performClick();
        click(1);
        activity.findViewById(R.id.removeImageView).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(new File(book, "Vol/c.pdf").exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);

        // Deleting the only file empties Vol, which is removed as well, while the book category
        // folder remains.
        assertFalse(new File(book, "Vol").exists());
        assertTrue(book.isDirectory());
    }

    @Test
    public void backupRebuildsSubfoldersInTheChosenTree() throws Exception {
        file(book, "Vol/Part/c.pdf");
        file(book, "Vol/d.pdf");
        open();
        shows(page, "Vol");
        // Marking the Vol row backs up its whole tree. Part/c.pdf and d.pdf keep their places
        // below the target, each with the 3000 bytes that file() writes.
        activity.findViewById(R.id.checkBoxImageView).performClick();
        click(0);
        File target = tmp.newFolder("backup");
        backUpCheckedRows(activity, target);
        assertEquals(3000, new File(target, "Part/c.pdf").length());
        assertEquals(3000, new File(target, "d.pdf").length());
    }

    @Test
    public void finishedBookDownloadReloadsTheList() throws Exception {
        file(book, "a.pdf");
        open();
        shows(page, "a");
        // b.pdf shows only after the finished-download broadcast for CATEGORY book makes the page
        // reload.
        file(book, "b.pdf");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.WeStoreQC.download.SEND_BROAD_CAST").putExtra("CATEGORY", "book"));
        shows(page, "a", "b");
    }

    private void back() {
        // Sends a back-key down event straight to the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backAtTheTopShowsTheExitHint() throws Exception {
        file(book, "a.pdf");
        open();
        shows(page, "a");
        back();
        // At the top level a single back press shows the exit hint toast without finishing.
        assertEquals(activity.getString(R.string.backkey_exitmsg), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /**
     * Reads which drawable resource the state icon of a newly built row view was created from.
     */
    private int icon(int row) {
        ListView lv = list(page);
        ImageView v = lv.getAdapter().getView(row, null, lv).findViewById(R.id.image_view_content_listview_row_imageview_contentstate);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsDrawnAfterOpeningAFolderStillGetLoaded() throws Exception {
        // b.zip inside Vol holds a zip. Once its details load, its icon becomes icon_folder_b,
        // which shows that rows first drawn after entering a folder still get loaded.
        new File(book, "Vol").mkdir();
        zip(new File(book, "Vol"), "b.zip", "one.zip");
        open();
        shows(page, "Vol");
        click(0);
        shows(page, "..", "b");
        until(() -> icon(1) == R.drawable.icon_folder_b);   // loaded: a zip of zips
    }

    @Test
    public void moveButtonOnTheEmptyPageOnlyReturnsToTheSite() throws Exception {
        open();
        // With no files the empty frame shows. Its move button sets GO_BOOK_SITE as the result and
        // starts no activity.
        until(() -> page.getView().findViewById(R.id.emptyFrameLayout).getVisibility() == View.VISIBLE);
        page.getView().findViewById(R.id.moveButton).performClick();
        assertEquals("GO_BOOK_SITE", shadowOf(activity).getResultIntent().getStringExtra("RETURN"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedBackupCopyIsReportedAndNoDeletionOffered() throws Exception {
        File doc = file(book, "a.pdf");
        open();
        shows(page, "a");
        activity.findViewById(R.id.checkBoxImageView).performClick();
        click(0);
        doc.delete();   // the source can no longer be read
        backUpCheckedRows(activity, tmp.newFolder("backup"));
        // The latest dialog is the copy-failure notice, not a question about deleting the
        // originals.
        assertEquals("파일 복사에 실패했습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
