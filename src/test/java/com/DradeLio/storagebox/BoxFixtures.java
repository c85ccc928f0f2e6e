/*
 * Builds the state storage-box tests share. videos replaces the FileManager singleton and
 * InventoryActivity's static page fragments by reflection, marks external storage mounted, clears
 * the NotificationEnv preferences and returns the folder test files go in. write creates files of
 * a chosen size, and start launches the activity on an optional page. until, rows and shows poll
 * the main looper until the video list draws the expected labels, and fail with the rows actually
 * seen.
 */
package com.DradeLio.storagebox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.download.ui.BookshelfFragment;
import app.download.ui.DownloadFragment;
import app.download.ui.FileManager;
import app.download.ui.MusicFragment;
import app.download.ui.VideoListFragment;

/** Storage-box test set-up: fresh storage and pages per test (Robolectric keeps static fields). */
public final class BoxFixtures {

    /** Resets the FileManager singleton and the activity's static pages; returns Wedisk/file. */
    public static File videos() throws Exception {
        // Robolectric's own spinner shadow re-reports a selection on every setSelection call, and
        // the sort listener calls setSelection itself.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The old instance is cleared first, so create cannot meet the singleton an earlier test
        // built.
        setStatic(FileManager.class, "instance", null);
        FileManager.create("Wedisk", RuntimeEnvironment.getApplication());
        // Each page gets a new fragment, because an instance left from an earlier test's destroyed
        // activity would bring that activity's view and state.
        setStatic(InventoryActivity.class, "videoListFragment", new VideoListFragment());
        setStatic(InventoryActivity.class, "bookshelfFragment", new BookshelfFragment());
        setStatic(InventoryActivity.class, "musicFragment", new MusicFragment());
        setStatic(InventoryActivity.class, "downloadFragment", new DownloadFragment());
        // commit writes synchronously, so the cleared sort option is gone before the activity is
        // started.
        RuntimeEnvironment.getApplication().getSharedPreferences("NotificationEnv", 0).edit().clear().commit();
        // The folder sits under WeStoreApp.internalPath; mkdirs does nothing when it already
        // exists.
        File dir = new File(WeStoreApp.internalPath, "Wedisk/file");
        dir.mkdirs();
        return dir;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Creates parent folders, so path may name a subfolder. The file holds size zero bytes, which
     * lets tests order files by size.
     */
    public static File write(File dir, String path, int size) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    public static ActivityController<InventoryActivity> start(Integer viewId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InventoryActivity.class);
        // A null viewId leaves VIEW_ID out, so the activity picks its own default page.
        if (viewId != null) intent.putExtra("VIEW_ID", viewId);
        return Robolectric.buildActivity(InventoryActivity.class, intent).setup();
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 400 rounds of looper idling plus 10 ms sleep, about 4 s. Unlike
        // PlistDbReset.await, it then throws instead of returning false.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The row labels as the list draws them. */
    public static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each call builds a fresh row with a null convertView. The labels therefore come from
            // the adapter itself, whether or not the ListView has laid the rows out.
            TextView label = lv.getAdapter().getView(i, null, lv).findViewById(R.id.image_view_content_listview_row_label);
            out.add(label.getText().toString());
        }
        return out;
    }

    /** Waits until the list shows exactly these rows. */
    public static void shows(ListView lv, String... labels) throws InterruptedException {
        List<String> want = List.of(labels);
        try {
            until(() -> rows(lv).equals(want));
        } catch (AssertionError e) {
            // Renders the rows again after the timeout so the failure shows what the list ended
            // with.
            throw new AssertionError("rows " + rows(lv) + ", wanted " + want);
        }
    }
}
