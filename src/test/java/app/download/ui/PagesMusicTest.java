/*
 * Robolectric tests for the music page (view 2) over the music category folder. They cover opening
 * songs and folders, loading row details after entering a folder, renaming, backing up and then
 * deleting the originals, reloading on a finished-download broadcast, deleting through the options
 * menu, and a failed backup copy. Each test prepares files with PagesTestSupport, opens the
 * activity and waits for the page view before touching the list.
 */
package app.download.ui;

import static app.download.ui.PagesTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.DradeLio.R;
import com.DradeLio.storagebox.InventoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PagesMusicTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File music;
    private ActivityController<InventoryActivity> controller;
    private InventoryActivity activity;
    private MusicFragment page;

    @Before
    public void setUp() throws Exception {
        // A new FileManager and an empty music folder for every test.
        music = category("music");
    }

    @After
    public void tearDown() {
        // The pages are static in InventoryActivity: the next test's activity adds them again.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void open() throws Exception {
        // start(2) opens the music page.
        controller = start(2);
        activity = controller.get();
        page = page(activity, MusicFragment.class);
        until(() -> page.getView() != null);
    }

    private void click(int row) throws Exception {
        // Clicks by position with no row view, then lets posted work run.
        list(page).performItemClick(null, row, 0);
        until(() -> true);
    }

    @Test
    public void songGoesToAnAudioPlayerAndFoldersOpen() throws Exception {
        file(music, "Album/b.mp3");
        file(music, "a.mp3");
        open();
        // Row 0 is the Album folder and row 1 is a.mp3.
        shows(page, "Album", "a");
        // Clicking the song starts a VIEW intent typed audio/mp3 for its file.
        click(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("audio/mp3", next.getType());
        assertTrue(next.getData().getPath().endsWith("/Wedisk/music/a.mp3"));

        // Row 0 enters Album; '..' at row 0 leads back to the top.
        click(0);
        shows(page, "..", "b");
        click(0);
        shows(page, "Album", "a");
    }

    @Test
    public void rowsDrawnAfterOpeningAFolderStillGetTheirDetails() throws Exception {
        file(music, "Album/b.mp3");
        open();
        shows(page, "Album");
        click(0);
        shows(page, "..", "b");
        ListView lv = list(page);
        // The icon starts as icon_music. The wait passes once row 1 is drawn with any other
        // drawable, that is, once its details have loaded.
        until(() -> {
            ImageView icon = lv.getAdapter().getView(1, null, lv).findViewById(R.id.image_view_content_listview_row_imageview_contentstate);
            return shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.icon_music;
        });
    }

    @Test
    public void renameDropsPunctuationAndKeepsMp3() throws Exception {
        file(music, "old.mp3");
        open();
        shows(page, "old");
        ListView lv = list(page);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.edittext_contentrename_editvalue);
        // my-song! keeps only its letters, giving mysong, and .mp3 is added back.
        name.setText("my-song!");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shows(page, "mysong");
        assertTrue(new File(music, "mysong.mp3").exists());
    }

    @Test
    public void backupKeepsFoldersThenDeletesTheOriginalsWhenTold() throws Exception {
        file(music, "Album/Disc1/a.mp3");
        file(music, "Album/b.mp3");
        open();
        shows(page, "Album");
        activity.findViewById(R.id.checkBoxImageView).performClick();
        click(0);
        File target = tmp.newFolder("backup");
        backUpCheckedRows(activity, target);

        // Both copies keep their folder layout. The originals stay until the question that follows
        // the copy is answered positively.
        assertEquals(3000, new File(target, "Disc1/a.mp3").length());
        assertEquals(3000, new File(target, "b.mp3").length());
        assertTrue(new File(music, "Album/b.mp3").exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);
        // After that answer Album is removed as a whole, while the music category folder remains.
        assertFalse(new File(music, "Album").exists());
        assertTrue(music.isDirectory());
    }

    @Test
    public void finishedMusicDownloadReloadsTheList() throws Exception {
        file(music, "a.mp3");
        open();
        shows(page, "a");
        file(music, "b.mp3");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.WeStoreQC.download.SEND_BROAD_CAST").putExtra("CATEGORY", "music"));
        shows(page, "a", "b");
    }

    @Test
    public void menuDeleteInAFolderRemovesTheCheckedRow() throws Exception {
        file(music, "Album/a.mp3");
        file(music, "Album/b.mp3");
        open();
        shows(page, "Album");
        click(0);
        shows(page, "..", "a", "b");
        activity.findViewById(R.id.checkBoxImageView).performClick();
        click(2);
        // In this test, menu item id 10 leads to the delete question, which removes only the
        // marked row 2 (b.mp3).
        page.onOptionsItemSelected(new RoboMenuItem(10));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);
        assertFalse(new File(music, "Album/b.mp3").exists());
        shows(page, "..", "a");
    }

    @Test
    public void failedBackupCopyIsReportedAndNoDeletionOffered() throws Exception {
        File song = file(music, "a.mp3");
        open();
        shows(page, "a");
        activity.findViewById(R.id.checkBoxImageView).performClick();
        click(0);
        song.delete();   // the source can no longer be read
        backUpCheckedRows(activity, tmp.newFolder("backup"));
        // The latest dialog is the copy-failure notice, not the question about deleting the
        // originals.
        assertEquals("파일 복사에 실패했습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
