/*
 * Tests the zip handling of the Wedisk book folder under Robolectric. It covers how a listed
 * FileItem tells comic archives from archives of archives, how a first-page thumbnail is built and
 * cached, how ThumbnailCache behaves with and without its disk folder, and how ZipDialog lists and
 * extracts an archive. AsyncTask work is captured instead of run, so each extraction test clicks a
 * button and then drains the captured tasks and the main looper with runBackground before checking
 * files, progress and toasts.
 */
package app.download.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import util.NetworkUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WediskZipTest {
    private WeStoreApp app;
    private File book;
    /**
     * Holds the runnables AsyncTask would execute, so the tests decide when background work
     * happens.
     */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = WediskFixtures.startApp();
        book = new File(app.getExternalFilesDirs(null)[0], "Wedisk/book");
        // The executor is swapped for the list's add, so no background work starts until
        // runBackground.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void tearDown() {
        // Restores the default executor so later tests do not queue work into a list nobody runs.
        ShadowPausedAsyncTask.reset();
    }

    private FileItem bookItem(String name) {
        return WediskFixtures.find(app.getWedisk().getContents("book"), name);
    }

    @Test
    public void checkIsZipAndCheckHasZipTellComicsFromZipsOfZips() throws Exception {
        // comic.zip holds three image entries, set.zip holds only zip entries, and note.zip has a
        // .zip name over bytes that are no archive.
        WediskFixtures.zip(new File(book, "comic.zip"), "01.jpg", new byte[1], "02.jpg", new byte[1], "03.jpg", new byte[1]);
        WediskFixtures.zip(new File(book, "set.zip"), "vol1.zip", new byte[1], "vol2.zip", new byte[1]);
        Files.write(new File(book, "note.zip").toPath(), "not a zip".getBytes());

        FileItem comic = bookItem("comic.zip");
        assertTrue(comic.checkIsZip());
        assertFalse(comic.checkHasZip());
        // total_count is expected to match the three entries.
        assertEquals(3, comic.getIntAttribute("total_count"));
        assertTrue(bookItem("set.zip").checkHasZip());
        assertFalse(bookItem("note.zip").checkIsZip());
        // An archive that cannot be read is listed with IsZip 0 instead of failing the listing.
        assertEquals(0, bookItem("note.zip").getIntAttribute("IsZip"));
    }

    @Test
    public void zipThumbnailIsFirstPageScaledAndCachedInMemoryAndOnDisk() throws Exception {
        // info.txt comes first, so a non-image entry must be skipped. p1 is red and p2 blue, so a
        // red thumbnail proves the first image was used.
        File zip = WediskFixtures.zip(new File(book, "cover.zip"), "info.txt", new byte[3],
                "p1.png", WediskFixtures.png(Color.RED), "p2.png", WediskFixtures.png(Color.BLUE));
        Bitmap thumb = bookItem("cover.zip").loadZipThumbnail();
        // The 40 x 80 page comes back as 35 x 55, which does not keep the page's 1:2 shape.
        assertEquals(35, thumb.getWidth());
        assertEquals(55, thumb.getHeight());
        assertEquals(Color.RED, thumb.getPixel(10, 10));

        // Another first page under the same path: the cached thumbnail is served.
        WediskFixtures.zip(zip, "p2.png", WediskFixtures.png(Color.BLUE));
        // Red still comes back although the archive now starts with a blue page, so the archive is
        // not read again.
        assertEquals(Color.RED, bookItem("cover.zip").loadZipThumbnail().getPixel(10, 10));
        app.onCreate(); // a new ThumbnailCache: empty memory, same disk cache
        // The pixel is checked by ranges rather than equality, so a disk copy that is stored with
        // small colour changes still passes, while a thumbnail of the blue page would fail.
        int pixel = bookItem("cover.zip").loadZipThumbnail().getPixel(10, 10);
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
    }

    @Test
    public void thumbnailCacheClosesItsDiskReadsAndKeepsToMemoryWithoutADisk() throws Exception {
        // ThumbnailCache's disk copies are expected in this folder. The second half of the test
        // deletes it.
        File dir = new File(NetworkUtil.getExternalCacheDir(app), "thumbnails");
        Bitmap bitmap = Bitmap.createBitmap(35, 55, Bitmap.Config.ARGB_8888);
        new ThumbnailCache(app).put("k", bitmap);
        ThumbnailCache fromDisk = new ThumbnailCache(app);   // empty memory: every get reads the disk
        // Counts this process's open file descriptors through procfs before forty disk reads. A
        // read that left its stream open would push the count past the bound of ten.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 40; i++)
            assertNotNull(fromDisk.get("k"));
        assertTrue(new File("/proc/self/fd").list().length < open + 10);

        FileUtils.deleteRecursively(dir);
        assertTrue(dir.createNewFile());   // the cache folder cannot be made
        ThumbnailCache memoryOnly = new ThumbnailCache(app);
        memoryOnly.put("m", bitmap);
        // assertSame shows the memory tier returns the very bitmap that was put in.
        assertSame(bitmap, memoryOnly.get("m"));
    }

    private ZipDialog showDialog(File zip) {
        // A bare Activity, taken through setup, hosts the dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZipDialog dialog = new ZipDialog(activity, zip.getPath());
        dialog.show();
        return dialog;
    }

    private void runBackground() {
        // A copy is iterated, so a task that queues more work while it runs does not break the
        // loop.
        for (Runnable r : new ArrayList<>(background))
            r.run();
        background.clear();
        // Idling the main looper then delivers what the tasks posted back, such as progress
        // updates and their completion callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void zipDialogListsEucKrNamesAndExtractsFoldersBesideTheArchive() throws Exception {
        byte[] page = {1, 2, 3};
        // The archive and its entries carry Korean names in EUC-KR. The folder entry is listed as
        // its own row, which gives three rows in entry order.
        File zip = WediskFixtures.zip(new File(book, "만화.zip"),
                "1권/", null, "1권/01.jpg", page, "읽기.txt", new byte[0]);
        ZipDialog dialog = showDialog(zip);
        ListView list = dialog.findViewById(R.id.zipFilelistView);
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 is the second entry, decoded correctly and keeping its folder prefix.
        assertEquals("1권/01.jpg", list.getAdapter().getItem(1));

        dialog.findViewById(R.id.compress_Unzip).performClick();
        runBackground();
        // The output folder is the archive's name without .zip, created beside the archive.
        File out = new File(book, "만화");
        assertTrue(new File(out, "1권").isDirectory());
        assertArrayEquals(page, Files.readAllBytes(new File(out, "1권/01.jpg").toPath()));
        assertTrue(new File(out, "읽기.txt").isFile());
        // After a full extraction the archive itself is deleted.
        assertFalse(zip.exists());
        // Total progress advances once per entry, so three entries end at 3. The toast expected
        // afterwards is the success message.
        assertEquals(3, ((ProgressBar) dialog.findViewById(R.id.totalProgressBar)).getProgress());
        assertEquals("압축풀기 완료!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void zipDialogCancelStopsAndKeepsTheArchive() throws Exception {
        File zip = WediskFixtures.zip(new File(book, "b.zip"), "01.jpg", new byte[1]);
        ZipDialog dialog = showDialog(zip);
        dialog.findViewById(R.id.compress_Unzip).performClick();
        // Cancel is clicked before runBackground, so the captured task only runs after the cancel.
        dialog.findViewById(R.id.compress_Unzip_Cancel).performClick();
        assertFalse(dialog.isShowing());
        runBackground();
        // The cancelled extraction writes nothing and leaves the archive in place. The toast
        // expected is the cancel message.
        assertFalse(new File(book, "b/01.jpg").exists());
        assertTrue(zip.exists());
        assertEquals("압축풀기 취소!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zipDialogExtractsAnArchiveNamedWithoutADot() throws Exception {
        // The name has no dot and so no extension to strip. The expected output folder is the name
        // with _unzip appended.
        File zip = WediskFixtures.zip(new File(book, "volume"), "01.jpg", new byte[1]);
        showDialog(zip).findViewById(R.id.compress_Unzip).performClick();
        runBackground();
        assertTrue(new File(book, "volume_unzip/01.jpg").isFile());
        assertFalse(zip.exists());
        // Three seconds of looper time let any repeating progress update run. An empty queue
        // afterwards shows none is still scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());   // progress ended
    }

    @Test
    public void zipDialogKeepsAnArchiveWithAFailedEntryAndOffersNoUnzipForAnUnreadableOne() throws Exception {
        // "01" is a file, so "01/02.jpg" cannot be written.
        File zip = WediskFixtures.zip(new File(book, "c.zip"), "01", new byte[1], "01/02.jpg", new byte[1]);
        showDialog(zip).findViewById(R.id.compress_Unzip).performClick();
        runBackground();
        // A single failed entry keeps the archive and ends with the failure toast instead of
        // success.
        assertTrue(zip.exists());
        assertEquals("압축풀기 실패!", ShadowToast.getTextOfLatestToast());

        Files.write(new File(book, "note.zip").toPath(), "not a zip".getBytes());
        // An archive that cannot be opened leaves the unzip button disabled, so no extraction can
        // start.
        assertFalse(showDialog(new File(book, "note.zip")).findViewById(R.id.compress_Unzip).isEnabled());
    }
}
