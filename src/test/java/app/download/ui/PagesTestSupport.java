/*
 * Shared helpers for the storage-box page tests. category resets the FileManager and makes a
 * category folder, file and zip write fixtures, and start opens InventoryActivity on a page.
 * until, shows, rows and storageLabel poll and read the list as it is drawn. backUpCheckedRows
 * drives a backup from the move icon through the folder picker into TreeProvider, a document
 * provider backed by a plain folder, and stops when the next dialog appears. Tests call category
 * before start, so the activity's pages see the FileManager created there.
 */
package app.download.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.storagebox.InventoryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Hosts a storage-box page in InventoryActivity over files under getExternalFilesDirs(null)[0]/Wedisk. */
class PagesTestSupport {
    /**
     * Returns the named category folder under WeStoreApp.internalPath, made with mkdirs.
     */
    static File category(String name) throws Exception {
        // FileManager is a process-wide singleton; each test has fresh storage folders.
        Field f = FileManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileManager.create("Wedisk", RuntimeEnvironment.getApplication());
        File dir = new File(WeStoreApp.internalPath, "Wedisk/" + name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes 3000 zero bytes at a path below dir and makes any missing parent folders. The backup
     * tests check their copies against this 3000 length.
     */
    static File file(File dir, String path) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[3000]);
        }
        return f;
    }

    /**
     * Every entry holds the bytes 1, 2, 3; only the entry names matter, since they tell comic zips
     * (.jpg) from zips of zips. The zip goes straight into dir, which must already exist.
     */
    static File zip(File dir, String name, String... entries) throws IOException {
        File f = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                out.putNextEntry(new ZipEntry(e));
                out.write(new byte[]{1, 2, 3});
                out.closeEntry();
            }
        }
        return f;
    }

    /**
     * viewId chooses the page, 1 bookshelf and 2 music in these tests; setup takes the activity
     * through create, start and resume.
     */
    static ActivityController<InventoryActivity> start(int viewId) {
        // Robolectric's spinner otherwise calls onItemSelected on every setSelection, and the sort
        // spinner's listener sets its selection again.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InventoryActivity.class);
        intent.putExtra("VIEW_ID", viewId);
        return Robolectric.buildActivity(InventoryActivity.class, intent).setup();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(InventoryActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Polls up to 300 rounds. Each round advances the main looper by 5 ms of virtual time and
     * sleeps 10 ms of real time so background threads can progress, about 3 s of wall time at
     * most. The final idle drains the looper even when the condition holds at once, which is why
     * callers use until(() -> true).
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static ListView list(Fragment page) {
        return page.getView().findViewById(R.id.listview);
    }

    /** The row labels as the list draws them. */
    static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built anew without a convertView, so labels match the current adapter
            // data.
            TextView label = lv.getAdapter().getView(i, null, lv).findViewById(R.id.image_view_content_listview_row_label);
            out.add(label.getText().toString());
        }
        return out;
    }

    static String storageLabel(ListView lv, int i) {
        TextView t = lv.getAdapter().getView(i, null, lv).findViewById(R.id.textView_content_listview_row_storage_state);
        return t.getText().toString();
    }

    /** Waits until the list shows exactly these rows. */
    static void shows(Fragment page, String... labels) throws InterruptedException {
        List<String> want = List.of(labels);
        try {
            until(() -> rows(list(page)).equals(want));
        } catch (AssertionError e) {
            // Rethrows the timeout with the actual and wanted rows.
            throw new AssertionError("rows " + rows(list(page)) + ", wanted " + want);
        }
    }

    /** Backs the checked rows up into target through the folder picker, up to the question that follows. */
    static void backUpCheckedRows(InventoryActivity a, File target) throws Exception {
        // Registers TreeProvider under the test.docs authority and points it at target. root is
        // static, so the latest call wins.
        Robolectric.setupContentProvider(TreeProvider.class, "test.docs");
        TreeProvider.root = target;
        // The move icon asks first; its positive button leads to the tree picker, started for a
        // result.
        a.findViewById(R.id.filemoveImageView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(pick.intent.getAction())) throw new AssertionError(pick.intent);
        // The current dialog is kept so the wait ends when a newer one appears: either the
        // question after the copy or a failure notice.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.docs", ".")));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    }

    /** A document tree over a folder: document ids are paths relative to it. */
    public static class TreeProvider extends ContentProvider {
        static File root;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The child id is the parent id plus '/' plus the display name. For the root id '.'
            // and the name Part it is ./Part, which is the folder root/./Part.
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(parent) + "/"
                    + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            File f = new File(root, id);
            try {
                // mkdir makes one level only, so a nested document is created only if its parent
                // was made first.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE)))
                    f.mkdir();
                else
                    f.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(parent, id);
            // openOutputStream(uri) then writes the file (a ParcelFileDescriptor cannot close here).
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                try {
                    return new FileOutputStream(f);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            // The caller reads the new document's URI back from EXTRA_URI.
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, uri);
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
