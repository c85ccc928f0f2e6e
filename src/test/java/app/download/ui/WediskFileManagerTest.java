/*
 * Robolectric tests of FileManager and FileUtils on real folders. They cover the category folders
 * made at app start, listing across two volumes, parent and child navigation, item attributes that
 * outlive a FileManager, pending items handed over once, size formatting, usage text and free
 * space, and behaviour with no primary volume. Apps come from WediskFixtures.startApp, and extra
 * or missing volumes from ContextWrapper overrides of getExternalFilesDirs.
 */
package app.download.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.DradeLio.WeStoreApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WediskFileManagerTest {

    /**
     * File names in list order, for exact comparisons.
     */
    private static List<String> names(List<FileItem> items) {
        List<String> names = new ArrayList<>();
        for (FileItem item : items)
            names.add(item.getFileName());
        return names;
    }

    @Test
    public void appStartCreatesWediskFoldersAndListsRealFolders() throws Exception {
        WeStoreApp app = WediskFixtures.startApp();
        File root = app.getExternalFilesDirs(null)[0];
        // internalPath is the first external files dir.
        assertEquals(root.getAbsolutePath(), WeStoreApp.internalPath);
        for (String category : new String[]{"book", "file", "music"})
            assertTrue(category, new File(root, "Wedisk/" + category).isDirectory());

        // Robolectric offers one volume; a second one comes from the Context.
        File sd = new File(app.getCacheDir(), "sdcard1");
        Context twoVolumes = new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{root, sd};
            }
        };
        // Constructing a FileManager over two volumes also creates the category folders on the
        // second one.
        FileManager fm = new FileManager("Wedisk", twoVolumes);
        assertTrue(new File(sd, "Wedisk/music").isDirectory());

        File book = new File(root, "Wedisk/book");
        WediskFixtures.zip(new File(book, "a.zip"), "1.jpg", new byte[1]);
        WediskFixtures.zip(new File(book, "series/v1.zip"), "1.jpg", new byte[1]);
        WediskFixtures.zip(new File(sd, "Wedisk/book/b.zip"), "1.jpg", new byte[1]);

        List<FileItem> top = new ArrayList<>(fm.getContents("book"));
        // The top level merges both volumes' book folders: a.zip and series from the first, b.zip
        // from the second, 3 items.
        assertEquals(3, top.size());
        assertTrue(fm.isInCategory(WediskFixtures.find(top, "b.zip")));
        FileItem a = WediskFixtures.find(top, "a.zip");
        FileItem series = WediskFixtures.find(top, "series");
        assertEquals("a", a.getTitle());
        assertTrue(fm.isInCategory(a));
        // The parent path is given relative to the volume root.
        assertEquals("/Wedisk/book", a.getParentRelativePath());

        List<FileItem> inside = new ArrayList<>(fm.getChildren(series));
        assertEquals(List.of("v1.zip"), names(inside));
        FileItem v1 = inside.get(0);
        // v1.zip sits inside series rather than directly in the category, so isInCategory is
        // false.
        assertFalse(fm.isInCategory(v1));
        assertEquals(series.getPath(), fm.getParentItem(v1).getPath());
        // For v1 the parent contents are series' children; for series they are the category top
        // level.
        assertEquals(List.of("v1.zip"), names(fm.getParentContents(v1)));
        assertTrue(names(fm.getParentContents(series)).containsAll(List.of("a.zip", "series")));
    }

    @Test
    public void attributesOutliveTheFileManager() throws Exception {
        WeStoreApp app = WediskFixtures.startApp();
        File book = new File(app.getExternalFilesDirs(null)[0], "Wedisk/book");
        WediskFixtures.zip(new File(book, "c.zip"), "1.jpg", new byte[1]);
        FileItem item = WediskFixtures.find(app.getWedisk().getContents("book"), "c.zip");
        // Unset attributes read as -1 for ints and an empty string for strings.
        assertEquals(-1, item.getIntAttribute("read_number"));
        assertEquals("", item.getStringAttribute("description"));
        item.putIntAttribute("read_number", 7);
        item.putStringAttribute("description", "2026/12/16 10:00:00");

        // A second FileManager sees the values stored through the first one's item.
        FileManager again = new FileManager("Wedisk", app.getApplicationContext());
        FileItem same = WediskFixtures.find(again.getContents("book"), "c.zip");
        assertEquals(7, same.getIntAttribute("read_number"));
        assertEquals("2026/12/16 10:00:00", same.getStringAttribute("description"));
    }

    @Test
    public void pendingItemIsHandedOverOnce() throws Exception {
        WeStoreApp app = WediskFixtures.startApp();
        FileManager fm = app.getWedisk();
        FileItem item = fm.createFileItem("book", "", "d.zip");
        Long key = fm.addPendingItem(item);
        // The first take returns the same item and the second returns null, so a key hands an item
        // over only once.
        assertSame(item, fm.takePendingItem(key));
        assertNull(fm.takePendingItem(key));
    }

    @Test
    public void usageTextAndFreeSpaceReadTheKeysTheAppWrites() throws Exception {
        WeStoreApp app = WediskFixtures.startApp();
        // Zero gives 0BYTE, 1536 = 1.5 × 1024 gives 1.5KB, and 5 × 1024 × 1024 with unit KB gives
        // 5120, grouped as 5,120KB.
        assertEquals("0BYTE", FileUtils.formatSize(0, "GB"));
        assertEquals("1.5KB", FileUtils.formatSize(1536, "GB"));
        assertEquals("5,120KB", FileUtils.formatSize(5L * 1024 * 1024, "KB"));

        FileUtils.initStoragePaths(app);
        File internal = app.getExternalFilesDirs(null)[0];
        // The text is split into used and total at '/'. Total equals the formatted total space of
        // the first volume, and used is a number followed by a unit.
        String[] parts = FileUtils.getStorageUsageText(app, true).split("/");
        assertEquals(FileUtils.formatSize(internal.getTotalSpace(), "GB"), parts[1]);
        assertTrue(parts[0].matches("[0-9.,]+(BYTE|KB|MB|GB)"));
        assertEquals("", FileUtils.getStorageUsageText(app, false));
        assertTrue(FileUtils.getStorageFreeSpace(app) > 0);

        // The free-space check and the download target read the same chosen storage.
        File chosen = new File(app.getCacheDir(), "chosen");
        // The stored path points at a folder that does not exist yet. Free space reads 0 until
        // getDownloadDir has returned chosen/download, after which it is positive.
        app.getSharedPreferences("APPINFO", Context.MODE_PRIVATE).edit()
                .putString(WeStoreApp.storagePathKey, chosen.getPath()).commit();
        assertEquals(0, FileUtils.getStorageFreeSpace(app));
        assertEquals(new File(chosen, "download"), NetworkUtil.getDownloadDir(app));
        assertTrue(FileUtils.getStorageFreeSpace(app) > 0);
    }

    @Test
    public void noFreeSpaceAndNoPathsWhileThePrimaryVolumeIsUnavailable() throws Exception {
        WeStoreApp app = WediskFixtures.startApp();
        // Cleared so that no stored path is left from startApp.
        app.getSharedPreferences("APPINFO", Context.MODE_PRIVATE).edit().clear().commit();
        Context noPrimary = new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{null};
            }
        };
        // With a null primary volume, free space is 0 and initStoragePaths stores no storage path.
        assertEquals(0, FileUtils.getStorageFreeSpace(noPrimary));
        FileUtils.initStoragePaths(noPrimary);
        assertNull(app.getSharedPreferences("APPINFO", Context.MODE_PRIVATE).getString(WeStoreApp.storagePathKey, null));
    }
}
