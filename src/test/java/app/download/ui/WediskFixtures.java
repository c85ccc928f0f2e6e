/*
 * Sets up shared state for the storage tests. It restarts the application with mounted external
 * storage, writes small zip archives whose entry names are stored in EUC-KR, makes PNG pages of
 * one flat colour, and finds a listed FileItem by name. Tests call startApp in their set-up before
 * touching storage, then build archives and read them back through the listing.
 */
package app.download.ui;

import android.graphics.Bitmap;
import android.os.Environment;

import com.DradeLio.WeStoreApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test set-up shared by the storage-layer tests. */
public final class WediskFixtures {

    /**
     * Starts the app again with mounted storage. Robolectric keeps static fields between tests,
     * so the FileManager singleton of an earlier test is dropped first.
     */
    public static WeStoreApp startApp() throws Exception {
        // Storage is marked mounted before onCreate runs, so the restarted app sees usable
        // external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the static field through reflection makes the next getInstance build a new
        // FileManager for this test.
        Field instance = FileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WeStoreApp app = (WeStoreApp) RuntimeEnvironment.getApplication();
        // The app's wedisk field is cleared as well, so it holds nothing from an earlier test when
        // onCreate is called again on the same Application object.
        Field wedisk = WeStoreApp.class.getDeclaredField("wedisk");
        wedisk.setAccessible(true);
        wedisk.set(app, null);
        app.onCreate();
        return app;
    }

    /** Writes a zip with EUC-KR names: name, bytes pairs; null bytes make a folder entry. */
    static File zip(File file, Object... entries) throws Exception {
        file.getParentFile().mkdirs();
        // Names are encoded in EUC-KR rather than UTF-8. Entries must come in name, bytes pairs:
        // an odd count fails with an index error at entries[i + 1].
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file), Charset.forName("EUC-KR"))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                // A null second element writes no data. Combined with a name ending in '/', it
                // gives a folder entry.
                if (entries[i + 1] != null)
                    out.write((byte[]) entries[i + 1]);
                out.closeEntry();
            }
        }
        return file;
    }

    static byte[] png(int color) {
        // A portrait 40 x 80 bitmap of one colour. PNG is lossless, so decoded pixels give back
        // exactly the colour passed in.
        Bitmap bitmap = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * This is a linear search by exact name that returns null when nothing matches, so a caller
     * fails on first use rather than with an assertion message.
     */
    static FileItem find(java.util.List<FileItem> items, String fileName) {
        for (FileItem item : items)
            if (item.getFileName().equals(fileName))
                return item;
        return null;
    }

    private WediskFixtures() {}
}
