/*
 * Exercises InventoryActivity, whose ViewPager holds the video, comic, music and download pages as
 * positions 0 to 3. The tests cover opening a page from VIEW_ID, tab clicks and swipes, sorting
 * the video list with the saved ORDER_OPTION, select mode, the storage dialog, back-key handling
 * and recreation. Each test starts from storage and fragments rebuilt by videos, and tearDown
 * destroys whatever activity is open. This keeps static pages and preferences from carrying over
 * between tests.
 */
package com.DradeLio.storagebox;

import static com.DradeLio.storagebox.BoxFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.webBrowser.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BoxInventoryActivityTest {
    private File dir;
    private ActivityController<InventoryActivity> ctl;

    @Before
    public void setUp() throws Exception {
        dir = videos();
    }

    @After
    public void tearDown() {
        // Drives the open activity all the way to destroy before the next setUp replaces the
        // static pages it was using.
        if (ctl != null) ctl.pause().stop().destroy();
        ctl = null;
        // Clears the spinner property that videos set, so later test classes in the same JVM do
        // not pick it up.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private InventoryActivity open(Integer viewId) {
        ctl = start(viewId);
        return ctl.get();
    }

    private static int pageOf(InventoryActivity a) {
        return ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem();
    }

    private static ListView videoList(InventoryActivity a) {
        // Returns null while no VideoListFragment is attached, which is why callers wait for a
        // non-null list.
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof app.download.ui.VideoListFragment) return f.getView().findViewById(R.id.listview);
        return null;
    }

    private static String order() {
        // Reads the sort option from the same NotificationEnv file that videos clears, so a null
        // here means nothing has been saved yet.
        return WeStoreApp.instance.getSharedPreferences("NotificationEnv", 0).getString("ORDER_OPTION", null);
    }

    @Test
    public void viewIdOpensItsPageAndNoneOpensVideos() {
        // VIEW_ID 2 opens the music page, and its tab title turns blue_focusBox.
        InventoryActivity a = open(2);
        assertEquals(2, pageOf(a));
        assertEquals(ContextCompat.getColor(a, R.color.blue_focusBox),
                ((TextView) a.findViewById(R.id.musicSubMenu_title)).getCurrentTextColor());
        // The first activity is torn down by hand, because the next open replaces ctl and tearDown
        // would only reach the second one.
        ctl.pause().stop().destroy();
        a = open(null);
        assertEquals(0, pageOf(a));
        assertEquals(ContextCompat.getColor(a, R.color.blue_focusBox),
                ((TextView) a.findViewById(R.id.videoSubMenu_title)).getCurrentTextColor());
        assertEquals(View.VISIBLE, a.findViewById(R.id.videoSubMenu_focusBox).getVisibility());
    }

    @Test
    public void tabsAndSwipesChangePage() {
        InventoryActivity a = open(null);
        a.findViewById(R.id.comicSubMenu_frame).performClick();
        assertEquals(1, pageOf(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.comicSubMenu_focusBox).getVisibility());
        a.findViewById(R.id.downloadMenu_frame).performClick();
        assertEquals(3, pageOf(a));
        assertEquals(View.GONE, a.findViewById(R.id.sub_frame2).getVisibility());
        // Comics was the data page shown before downloads, so the data menu reopens page 1 and not
        // page 0.
        a.findViewById(R.id.dataMenu_frame).performClick();   // back to the last received page
        assertEquals(1, pageOf(a));
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(0);   // a swipe
        assertEquals(View.VISIBLE, a.findViewById(R.id.videoSubMenu_focusBox).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.comicSubMenu_focusBox).getVisibility());
    }

    @Test
    public void spinnerAndArrowResortVideosAndKeepOrderOption() throws Exception {
        // The sizes 300, 100 and 200 make size order b, c, a, which differs from name order a, b,
        // c.
        write(dir, "a.mp4", 300);
        write(dir, "b.mp4", 100);
        write(dir, "c.mp4", 200);
        InventoryActivity a = open(null);
        shows(videoList(a), "a", "b", "c");
        ((Spinner) a.findViewById(R.id.itemOrderTxt)).setSelection(1);   // size
        shows(videoList(a), "b", "c", "a");
        assertEquals("2", order());
        a.findViewById(R.id.itemOrderUpdown).performClick();
        shows(videoList(a), "a", "c", "b");
        assertEquals("3", order());
    }

    @Test
    public void recreatedBoxDrivesThePagesItShowsAndTheOldOneStopsUpdating() throws Exception {
        write(dir, "a.mp4", 300);
        write(dir, "b.mp4", 100);
        write(dir, "c.mp4", 200);
        InventoryActivity old = open(null);
        // After recreation, the old activity must have no message 0 queued on its periodicHandler,
        // so only the new instance keeps refreshing pages.
        ctl.recreate();   // e.g. a rotation
        assertFalse(old.periodicHandler.hasMessages(0));
        InventoryActivity a = ctl.get();
        ((Spinner) a.findViewById(R.id.itemOrderTxt)).setSelection(1);   // size
        shows(videoList(a), "b", "c", "a");
        a.findViewById(R.id.storageImageView).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof StorageDialog);
    }

    @Test
    public void selectModeShowsSelectBarAndItsBackEndsIt() {
        InventoryActivity a = open(null);
        // Select mode swaps the title bar: checkBoxImageView leaves the hierarchy and itemText
        // appears. A click on titleLayout restores the normal bar.
        a.findViewById(R.id.checkBoxImageView).performClick();
        assertNotNull(a.findViewById(R.id.itemText));
        assertNull(a.findViewById(R.id.checkBoxImageView));
        a.findViewById(R.id.titleLayout).performClick();
        // Idling runs whatever the title click posted before the bar is checked.
        shadowMainIdle();
        assertNull(a.findViewById(R.id.itemText));
        assertNotNull(a.findViewById(R.id.checkBoxImageView));
    }

    private static void shadowMainIdle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void storageDialogWithoutSecondVolumeOffersInternalOnly() {
        InventoryActivity a = open(null);
        a.findViewById(R.id.storageImageView).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof StorageDialog);
        // With only the default external files directory, the external option is disabled and
        // local stays checked.
        assertFalse(d.findViewById(R.id.radioButton_external).isEnabled());
        assertTrue(((RadioButton) d.findViewById(R.id.radioButton_local)).isChecked());
    }

    @Test
    public void storageDialogSavesSdChoiceAfterConfirmation() {
        InventoryActivity a = open(null);
        // Three levels up from Wedisk/file is the folder above internalPath. That places
        // sdcard-files outside the storage box's own tree.
        File sd = new File(dir.getParentFile().getParentFile().getParentFile(), "sdcard-files");
        sd.mkdirs();
        // Reports a second volume while keeping the real first entry. The dialog therefore sees
        // two volumes, with sd as the second.
        Context twoVolumes = new ContextWrapper(a) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{getBaseContext().getExternalFilesDirs(type)[0], sd};
            }
        };
        // Starts true, so a false afterwards proves the listener ran, and ran for the external
        // choice.
        boolean[] told = {true};
        StorageDialog d = new StorageDialog(twoVolumes);
        d.setListener(local -> told[0] = local);
        d.show();
        d.findViewById(R.id.radioButton_external).performClick();
        // Picking external first opens an appcompat confirmation dialog. Only its positive button
        // saves sd under storagePathKey in APPINFO.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainIdle();
        assertFalse(told[0]);
        assertEquals(sd.getAbsolutePath(),
                a.getSharedPreferences("APPINFO", 0).getString(WeStoreApp.storagePathKey, null));
    }

    @Test
    public void storageChangeOnVideosReloadsItAfterOtherPagesWereVisited() throws Exception {
        InventoryActivity a = open(null);
        a.findViewById(R.id.musicSubMenu_frame).performClick();
        a.findViewById(R.id.downloadMenu_frame).performClick();
        a.findViewById(R.id.videoSubMenu_frame).performClick();
        // After visiting music and downloads, the test waits for the video page to exist and show
        // its empty frame, since no files were written yet.
        until(() -> videoList(a) != null && a.findViewById(R.id.emptyVideoFrameLayout).isShown());
        // The sleep and idle let the reloads from coming back finish, so new.mp4 can only appear
        // through the storage dialog.
        Thread.sleep(200);
        shadowMainIdle();   // the reloads of coming back have ended
        write(dir, "new.mp4", 10);
        a.findViewById(R.id.storageImageView).performClick();
        // Choosing the volume already in use closes the dialog, but must still reload the video
        // page so the new file shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.radioButton_local).performClick();  // unchanged: closes
        shows(videoList(a), "new");
    }

    @Test
    public void backIsHandledByThePageAndNeverClosesTheActivity() {
        InventoryActivity a = open(null);
        // On the video page, a first back shows the exit toast, and onBackPressed must not finish
        // the activity either.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.backkey_exitmsg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceOnVideosWithTheBooksPageMadeOpensTheStorePage() throws Exception {
        write(dir, "a.mp4", 10);
        write(dir, "b.mp4", 10);
        write(dir, "c.mp4", 10);
        InventoryActivity a = open(null);
        shows(videoList(a), "a", "b", "c");
        // The ViewPager also creates the neighbouring Books page while videos are shown, so its
        // fragment already has a view.
        assertTrue(a.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof app.download.ui.BookshelfFragment && f.getView() != null));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(a.getString(R.string.backkey_exitmsg), ShadowToast.getTextOfLatestToast());
        // The sleep and idle let the Books page's background work end before the second press.
        Thread.sleep(200);   // the Books page's thumbnail task runs meanwhile
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A second back within the toast window opens MainActivity and finishes the storage box.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
