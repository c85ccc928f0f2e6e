/*
 * Shows the music part of a storage box as a list of folders and audio files, and lets the user
 * open, rename, delete, multi-select and back up entries to a folder the user picks. ListLoadTask
 * reads entries from the FileManager singleton on a pool thread and wraps them in ContentItem
 * rows. It then sorts the rows by a saved order option and swaps them into ItemAdapter.
 * ThumbnailLoadTask fills in row details later, from a queue that getView feeds. Selection lives
 * in each row's checked flag plus the fragment's selectedCount and selectMode, which the header
 * buttons wired by enterSelectMode act on. Backup runs through a document-tree picker (request
 * 100), CopyToFolderTask and copyDirectory/copyFile, whose shared copying and copyFailed flags
 * decide what happens afterwards.
 */
package app.download.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import util.NetworkUtil;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.storagebox.InventoryActivity;
import com.DradeLio.webBrowser.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Most fields are touched only on the main thread, but ListLoadTask.doInBackground writes items
 * and may clear currentFolder from a pool thread, and copyFile sets copyFailed from the copy
 * task's thread.
 */
public class MusicFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private ListView listView;
    /**
     * Raw FileItem list from the last load; deleteChecked removes deleted entries from it so it
     * stays in step with the adapter rows.
     */
    private ArrayList<FileItem> items;
    /**
     * Set from FileManager.getInstance() in onCreateView; it answers every listing, parent lookup
     * and category test used below.
     */
    private FileManager store;

    /**
     * Latest list load: onPostExecute sets it back to null, onStart treats a non-null value as a
     * load in flight, and activityRefresh cancels it before reloading.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Pool built in onCreate and shared by list loads and the long-running ThumbnailLoadTask, so a
     * list load never waits behind that endless task.
     */
    Executor executor;
    ItemAdapter adapter = null;
    /**
     * Set by the first back press at top level; message 0, posted 3000 ms later, clears it, so
     * only a second press inside that window counts.
     */
    boolean backPressed = false; //백키 두번 연속 누르면 App 종료
    /**
     * Null means the category top level. Otherwise ListLoadTask stores an entry of the shown
     * folder here, not the folder itself, and getParentItem turns it back into the folder.
     */
    private FileItem currentFolder = null;//현재 폴더
    private Activity activity;
    private FrameLayout emptyFrame;
    /**
     * Created once per view in onCreateView; callers change its text with setText before show, so
     * a new message replaces the one on screen instead of queueing.
     */
    public static Toast toast;
    private boolean selectMode = false;
    private boolean allSelected = false;

    private TextView selectionText;
    /**
     * Number of checked rows, kept by the item click listener and by the adapter's selectAll and
     * clearSelection; renameSelected needs exactly 1.
     */
    private int selectedCount = 0;
    /**
     * Set by the empty-list button so that checkNetwork, when online, returns a result to the
     * calling activity instead of opening MainActivity.
     */
    private boolean pendingReturn = false;
    private Button moveButton;


    // 썸네일 로드 관리
    private ThumbnailLoadTask thumbnailTask = null;

    // 작업중 : 대기 화면 카운팅에 사용
    private FrameLayout waitFrame;
    private TextView progressText;
    private ProgressBar progressBar;
    private LinearLayout waitLayout;

    /**
     * True from CopyToFolderTask.onPreExecute to its onPostExecute; while it holds, onBackKey only
     * asks whether to stop the backup.
     */
    private boolean copying = false;
    /**
     * Cleared when a copy starts and set by copyDirectory or copyFile on any failure;
     * onPostExecute reads it to choose between the error dialog and the delete offer.
     */
    private boolean copyFailed = false;
    private CopyToFolderTask copyTask;
    private boolean copyReady;

    /**
     * Handler built with the Looper of the thread that constructs the fragment; copyFile posts
     * percent values to it from the copy thread.
     */
    ProgressHandler copyProgressHandler = new ProgressHandler();

    /**
     * Built in onCreate, registered in onResume and unregistered in onPause, so it only listens
     * while the fragment is resumed.
     */
    BroadcastReceiver receiver = null;
    IntentFilter receiverFilter = null;

    /**
     * Supplied by enterSelectMode; it gets an empty message 0 after each loadFolder and when a
     * back press leaves select mode with nothing checked.
     */
    private Handler updateHandler;
    private ImageView removeImage;
    private LinearLayout allSelectLayout;
    private LinearLayout titleLayout;
    private ImageView renameImage;
    private ImageView fileMoveImage;
    private ImageView menuImage;
    private FrameLayout menuLayout;

    /**
     * Given to the hosting InventoryActivity through setAfterTask in onCreateView; it cancels a
     * running load first so the new load of currentFolder is the one that finishes last.
     */
    private final Runnable activityRefresh = new Runnable() {
        @Override
        public void run() {
            try {
                if (loadTask != null)
                    loadTask.cancel(true);
                reloadCurrent();
            } catch(Exception e) { }
        }
    };
    /**
     * Starts a fresh load of the whole "music" category; reloadListAsync and reloadListPosted post
     * it rather than running it inline.
     */
    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadTask = new ListLoadTask(rootView.getContext(), "music");
            loadTask.executeOnExecutor(executor);
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Releases the portrait lock set before the zip dialog was shown, then reloads the current
        // folder.
        private void onDismissed(DialogInterface di) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            reloadCurrent();
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // In select mode a tap toggles the row's check. Otherwise the up row (null file)
            // climbs a level, a zip opens ZipDialog, any other file goes to an external player,
            // and a non-empty directory is opened.
            try  {
                ContentItem content = adapter.getItem(i);
                FileItem it = content.getFile();
                if(menuLayout != null)
                    menuLayout.setVisibility(View.INVISIBLE);
                if(selectMode) {
                    // The up row has no file and can never be checked.
                    if(it == null) return;
                    content.checked = !content.checked;
                    if(content.checked)
                        selectedCount++;
                    else {
                        selectedCount--;
                        allSelected = false;
                    }
                    // The label shows the running count; with three rows checked, unchecking one
                    // shows "2개 선택" and clears allSelected so the next select-all selects again.
                    selectionText.setText(String.format("%d개 선택", selectedCount));
                    adapter.notifyDataSetInvalidated();
                } else {
                    if (it == null) {
                    // up
                        loadTask = new ListLoadTask(rootView.getContext(), store.getParentItem(currentFolder), true);
                        loadTask.executeOnExecutor(executor);
                    } else if(!it.getFile().isDirectory()) {
                    // 오디오파일
                        if (it.checkIsZip()) {
                        // zip파일
                            Dialog dlg = new ZipDialog(rootView.getContext(), it.getFile().getAbsolutePath());
                            dlg.setOnDismissListener(di -> onDismissed(di));
                            // The orientation is locked before show, and the dismiss listener
                            // above releases it again.
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            dlg.show();
                        } else {
                            store.addPendingItem(it);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The authority packageName + ".fileProvider" must match a provider
                            // declared for the app, or getUriForFile throws and the catch below
                            // swallows it; the type is audio/mp3 whatever the file's extension.
                            intent.setDataAndType(FileProvider.getUriForFile(requireContext(), requireContext().getApplicationContext().getPackageName()+".fileProvider", it.getFile()), "audio/mp3");
                            // Without the read grant the receiving player could not open the
                            // content Uri.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            MusicFragment.this.startActivity(intent);
                        }
                    } else {
                    // 디렉토리
                        File[] files = it.getFile().listFiles();
                        if (files != null) {

                            if (files.length > 0) {
                                loadTask = new ListLoadTask(rootView.getContext(), it);
                                loadTask.executeOnExecutor(executor);
                            } else {
                                toast.setText("폴더에 컨텐츠가 없습니다.");
                                toast.show();

                            }
                        }
                    }
                }
            } catch(Exception e) { }
        }
    };
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                ContentItem item = adapter.getItem(i);
                FileItem it = item.getFile();
                if(it == null) return true;
                RenameDialog dlg = new RenameDialog(rootView.getContext(), it);
                dlg.show();
            } catch(Exception e) { }
            return true;
        }
    };
    //--------------------------------------------------------------------------------
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch(message.what){
                case 0:
                    backPressed = false;
                    break;
                case 2:
                    try {
                        if(rootView != null)
                            checkNetwork();
                    } catch(Exception e) { }
                    break;
                case 3:
                    try {
                        new EmptyHelpDialog(rootView.getContext()).show();
                        // The break inside the try leaves the switch on success; after an
                        // exception control reaches the outer break, so both paths end the same
                        // way.
                        break;
                    } catch(Exception e) { }
                    break;
                case 5:
                    try {
                        finishWithMusicResult();
                    } catch(Exception e) { }
                    break;
                case 7:
                    Log.i("storagebox.Music", "WHAT_GO_FULL_REFRESH START");
                    LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(80);
                    // Message 7 builds its own pool (60 core threads, 80 max, 10 s keep-alive,
                    // queue of 80) and runs the category load there instead of on the shared
                    // executor.
                    Executor exe = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, queue);
                    loadTask = new ListLoadTask(rootView.getContext(), "music");
                    loadTask.executeOnExecutor(exe);
                    Log.i("storagebox.Music", "WHAT_GO_FULL_REFRESH END");
                    break;
            }
        }
    };
    //--------------------------------------------------------------------------------
    class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the boxed int percent that copyFile computes, from 0 to 100.
            progressBar.setProgress((int) msg.obj);
            super.handleMessage(msg);
        }
    }
    //--------------------------------------------------------------------------------
    @SuppressLint("DefaultLocale")
    private void toggleSelectAll() {
        // Flips between checking every row that has a file and clearing all checks. The adapter
        // methods recount selectedCount, so a folder showing an up row and three files reports 3.
        if(allSelected) {
            adapter.clearSelection();
            allSelected = false;
        } else {
            adapter.selectAll();
            allSelected = true;
        }
        if(selectionText != null)
            selectionText.setText(String.format("%d개 선택", selectedCount));
        adapter.notifyDataSetInvalidated();
    }
    //--------------------------------------------------------------------------------
    private boolean hasContents(String path) {
        // Returns false when the path is empty, is not a directory or cannot be listed, so in each
        // of those cases the delete paths treat the folder as empty.
        File file = new File(path);
        String[] fileNames = file.list();
        return !(fileNames == null || fileNames.length == 0);
    }
    //--------------------------------------------------------------------------------
    private void showItemMenu() {
        // Tapping the menu button again while the popup is open closes it.
        if(menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.INVISIBLE);
            return;
        }

        final float scale = activity.getResources().getDisplayMetrics().density;
        // One dp in pixels for this screen. If it comes back as 3 on a density-3 display, the text
        // size becomes 18 and the padding 15 px on each side. setTextSize reads its argument as
        // sp.
        int margin = NetworkUtil.dpToPx(1, scale);

        LinearLayout itemLayout = menuLayout.findViewById(R.id.menuItemLayout);
        menuLayout.setVisibility(View.VISIBLE);
        // The rows are rebuilt on each open, so clearing first keeps repeated opens from stacking
        // duplicate entries.
        itemLayout.removeAllViews();

        TextView t = new TextView(rootView.getContext());
        t.setTextColor(ContextCompat.getColor(activity, R.color.list_font_color));
        t.setText("이름바꾸기");
        t.setTextSize(6 * margin);
        t.setPadding(5 * margin, 5 * margin, 5 * margin, 5 * margin);
        t.setOnClickListener(v -> renameFromMenu(v));
        itemLayout.addView(t);

        t = new TextView(rootView.getContext());
        t.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.list_font_color));
        t.setText("삭제");
        t.setTextSize(6 * margin);
        t.setPadding(5 * margin, 5 * margin, 5 * margin, 5 * margin);
        t.setOnClickListener(v -> removeFromMenu(v));
        itemLayout.addView(t);
    }
    //--------------------------------------------------------------------------------
    private void cancelCopy(DialogInterface dlg, int i) {
        // The isCancelled test keeps a second confirmation from running the cleanup twice.
        if(copyTask != null && copyTask.isCancelled() == false) {
            copyTask.cancel(true);
            // 취소된 작업은 onPostExecute가 불리지 않으므로 직접 정리한다
            copyTask.onPostExecute(null);
        }
    }
    //--------------------------------------------------------------------------------
    private void retryNetworkCheck(DialogInterface dlg, int i) {
        // Offline again means checkNetwork shows the same dialog again.
        checkNetwork();
    }
    //--------------------------------------------------------------------------------
    private void exitApp(DialogInterface dlg, int i) {
        try {
            // Moves the task back and finishes the activity before killing the process. A null
            // activity throws NullPointerException, which is caught.
            activity.moveTaskToBack(true);
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch(NullPointerException e) { }
    }
    //--------------------------------------------------------------------------------
    private void onTitleClick(View v) {
        // Thin wrappers with View.OnClickListener's shape for the header views wired in
        // enterSelectMode.
        onBackKey();
    }
    private void onRenameClick(View v) {
        renameSelected();
    }
    private void onRemoveClick(View v) {
        confirmDelete();
    }
    private void onFileMoveClick(View v) {
        backupSelected();
    }
    private void onMenuClick(View v) {
        showItemMenu();
    }
    private void onSelectAllClick(View v) {
        toggleSelectAll();
    }
    //--------------------------------------------------------------------------------
    private void renameFromMenu(View v) {
        // Closes the popup after the action, whether or not the rename dialog opened.
        renameSelected();
        menuLayout.setVisibility(View.INVISIBLE);
    }
    //--------------------------------------------------------------------------------
    private void removeFromMenu(View v) {
        confirmDelete();
        menuLayout.setVisibility(View.INVISIBLE);
    }
    //--------------------------------------------------------------------------------
    private void openFolderPicker(DialogInterface dlg, int i) {
        // Asks the system picker for a folder with read and write grants; the result comes back to
        // onActivityResult with request code 100, which starts the copy.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 100);
    }
    //--------------------------------------------------------------------------------
    private void onMoveMusicClick(View view) {
        // With pendingReturn set, a successful network check finishes the activity with the
        // GO_MUSIC_SITE result instead of opening MainActivity.
        pendingReturn = true;
        checkNetwork();
    }
    //--------------------------------------------------------------------------------
    private void deleteChecked(DialogInterface dlg, int i) {
        // Each pass rescans from the start and removes only the first checked row, because
        // removing shifts later indexes. For rows [up, a✓, b, c✓], pass one removes a at index 1,
        // pass two finds c at index 2, and pass three finds none and stops.
        boolean doAgain = true;
        while(doAgain) {
            doAgain = false;
            int found = -1;
            for(int idx=0; idx < adapter.items.size() && found == -1; idx++) {
                if(adapter.items.get(idx).isChecked())
                    found = idx;
            }
            if(found > -1) {
                adapter.getItem(found).getFile().delete();
                // adapter rows are sorted and may start with the up row: remove the entry itself
                items.remove(adapter.getItem(found).getFile());
                adapter.items.remove(found);
                doAgain = true;
            }
        }
        adapter.notifyDataSetChanged();
    }
    //--------------------------------------------------------------------------------
    private void reloadListAsync() {
        // new Handler() binds to the calling thread's Looper; both callers reach here through
        // runOnUiThread, so the load starts on the main thread after the current callback returns.
        new Handler().post(loadRunnable);
    }
    //--------------------------------------------------------------------------------
    private void reloadListPosted() {
        new Handler().post(loadRunnable);
    }
    //--------------------------------------------------------------------------------
    private void deleteSelectedSources(DialogInterface dlg, int i) {
        // Reached only from confirmDelete's dialog, which appears only when some row is checked,
        // so fItem and lastItem are set once the loop ends. Unchecked rows are kept in order and
        // become the adapter's list.
        ArrayList<ContentItem> old = new ArrayList<>();
        FileItem lastItem = null;
        FileItem fItem = null;
        String targetPath = "";
        for(ContentItem item : adapter.items) {
            if (item.checked) {
                fItem = item.getFile();
                fItem.delete();
                targetPath = fItem.getFile().getParent();
                lastItem = store.getParentItem(fItem);
            } else
                old.add(item);
        }
        // If the folder of the last deleted entry is now empty and its parent's relative path is
        // not "/Wedisk", that folder is deleted too.
        if (!hasContents(targetPath) && lastItem.getParentRelativePath().compareTo("/Wedisk") != 0)
            lastItem.delete();
        adapter.items = old;
        resetSelection();
        // Reloads through the recursive path with the last deleted item, the same route the up row
        // uses to list that item's folder.
        loadFolder(fItem);
    }
    //--------------------------------------------------------------------------------
    private void deleteCopiedSources(DialogInterface dlg, int i) {
        // Same steps as deleteSelectedSources, reached from the prompt that follows a finished
        // backup, so the originals that were copied are removed.
        ArrayList<ContentItem> old = new ArrayList<>();
        FileItem lastItem = null;
        FileItem fItem = null;
        String targetPath = "";
        for(ContentItem item : adapter.items) {
            if(item.checked) {
                fItem = item.getFile();
                fItem.delete();
                targetPath = fItem.getFile().getParent();
                lastItem = store.getParentItem(fItem);
            } else
                old.add(item);
        }
        if(!hasContents(targetPath) && lastItem.getParentRelativePath().compareTo("/Wedisk") != 0)
            lastItem.delete();
        adapter.items = old;
        resetSelection();
        loadFolder(fItem);
    }
    //--------------------------------------------------------------------------------
    private void backupSelected() {
        // Backup is refused while the download manager's queue has any entry.
        if(WeStoreApp.mDownloadBinder != null && WeStoreApp.mDownloadBinder.getDownloadManager().getDownloadQueue().size() != 0) {
            Toast.makeText(activity, "파일 다운로드 중에는 백업 기능을 이용 하실 수 없습니다", Toast.LENGTH_SHORT).show();
            return;
        }
        // At least one row must be checked before the picker is offered.
        boolean noChecked = true;
        for(ContentItem item : adapter.items) {
            if (item.checked) {
                noChecked = false;
                break;
            }
        }
        if(!noChecked) {
            new AlertDialog.Builder(activity)
                    .setTitle("선택한 컨텐츠를 백업 하시겠습니까?")
                    .setPositiveButton("확인", (dlg, w) -> openFolderPicker(dlg, w))
                    .setNegativeButton("취소", null)
                    .create().show();
        } else
            Toast.makeText(activity, "백업할 컨텐츠들을 선택해 주십시요.", Toast.LENGTH_SHORT).show();
    }
    //--------------------------------------------------------------------------------
    private void reloadCurrent() {
        try {
            // A null currentFolder makes loadFolder reload the whole category.
            loadFolder(currentFolder);
        } catch (Exception e) { }
    }
    //--------------------------------------------------------------------------------
    private void loadFolder(FileItem item) {
        try {
            // Leaves select mode; the new load builds fresh rows, so old checks disappear with the
            // old list.
            selectMode = false;
            if (item == null)
                loadTask = new ListLoadTask(rootView.getContext(), "music").executeOnExecutor(executor);
            else
                loadTask = new ListLoadTask(rootView.getContext(), item, true).executeOnExecutor(executor);
            // Tells the owner of the select-mode header that the list was reloaded.
            if(updateHandler != null)
                updateHandler.sendEmptyMessage(0);
        } catch (Exception e) { }
    }
    //--------------------------------------------------------------------------------
    private void confirmDelete() {
        // The confirmation only appears when some row is checked, which deleteSelectedSources
        // relies on.
        boolean noChecked = true;
        for(ContentItem item : adapter.items) {
            if (item.checked) {
                noChecked = false;
                break;
            }
        }
        if(!noChecked) {
            new AlertDialog.Builder(activity)
                    .setTitle("선택한 컨텐츠를 삭제 하시겠습니까?")
                    .setPositiveButton("확인", (dlg, w) -> deleteSelectedSources(dlg, w))
                    .setNegativeButton("취소", null)
                    .create().show();
        } else
            Toast.makeText(activity, "삭제할 컨텐츠들을 선택해 주십시요.", Toast.LENGTH_SHORT).show();
    }
    //--------------------------------------------------------------------------------
    private void confirmDeleteCopied() {
        // Called after a successful backup; the copy leaves the checks in place, so the rows still
        // checked are exactly the ones that were copied.
        boolean noChecked = true;
        for(ContentItem item : adapter.items) {
            if (item.checked) {
                noChecked = false;
                break;
            }
        }
        if(!noChecked) {
            new AlertDialog.Builder(activity)
                    .setTitle("복사가 완료된 컨텐츠를 [보관함]에서 삭제 하시겠습니까?")
                    .setPositiveButton("확인", (dlg, w) -> deleteCopiedSources(dlg, w))
                    .setNegativeButton("취소", null)
                    .create().show();
        } else
            Toast.makeText(activity, "삭제할 컨텐츠들을 선택해 주십시요.", Toast.LENGTH_SHORT).show();
    }
    //--------------------------------------------------------------------------------
    private void renameSelected() {
        ContentItem item;
        // Rename needs exactly one selection, and it acts on the first checked row.
        if(selectedCount == 1) {
            item = adapter.getCheckedItem();
            if(item != null && item.getFile() != null) {
                RenameDialog dlg = new RenameDialog(rootView.getContext(), item.getFile());
                dlg.show();
            }
        } else
            Toast.makeText(activity, "변경할 컨텐츠 하나를 선택해 주십시요.  ", Toast.LENGTH_SHORT).show();
    }
    //--------------------------------------------------------------------------------
    @Override
    // Options Menu 의 Item 선택에 따른 이벤트처리
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 10 : // 삭제
                // Counts into a local that shadows the field, so option 10 leaves the selection
                // label's count untouched. With no checked row nothing is shown. Item 11 finishes
                // the activity, and false is returned in every case.
                int selectedCount = 0;
                try {
                    for (int idx = 0; idx < adapter.items.size(); idx++) {
                        if (adapter.items.get(idx).isChecked())
                            selectedCount++;
                    }
                    if (selectedCount > 0) {
                        new AlertDialog.Builder(activity)
                                .setTitle("선택한 컨텐츠를 삭제 하시겠습니까?")
                                .setPositiveButton("확인", (dlg, w) -> deleteChecked(dlg, w))
                                .setNegativeButton("취소", null)
                                .create().show();
                        break;
                    }
                } catch(Exception e) { }
                break;
            case 11 : // 프로그램 종료
                activity.finish();
                break;
        }
        return false;
    }
    //--------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
        Log.i("storagebox.Music", "onPause");

        // 브로드캐스트 리시버 해제
        if(receiver != null) {
            // Pairs with the registration in onResume.
            activity.unregisterReceiver(receiver);
        }
    }
    //--------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        Log.i("storagebox.Music", "onResume");
        // Redraws rows in case their data changed while the fragment was paused.
        adapter.notifyDataSetChanged();

        if(receiver != null)
            activity.registerReceiver(receiver, this.receiverFilter);
    }
    //--------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        // Loads only when the list is empty and no load is in flight, so returning to a filled
        // list keeps its rows and scroll position.
        if (this.adapter.getCount() != 0)
            return;
        if (loadTask != null)
            return;
        if (loadRunnable == null)
            return;
        if(getActivity() != null)
            getActivity().runOnUiThread(() -> reloadListAsync());
    }
    //--------------------------------------------------------------------------------
    public void onBackKey() {
        // Back is handled in a fixed order: a running copy asks to stop, select mode clears
        // checks, a folder climbs a level, and the top level uses the press-twice-to-leave rule.
        if (copying) {
            new AlertDialog.Builder(activity)
                    .setTitle("진행중인 파일백업을 멈추시겠습니까?")
                    .setPositiveButton("예", (dlg, w) -> cancelCopy(dlg, w))
                    .setNegativeButton("아니요", null)
                    .create().show();
            return;
        }
        if(selectMode) {
            // With rows checked, the first back clears them but stays in select mode. A second
            // back, with a count of 0, leaves select mode and notifies updateHandler.
            int count = selectedCount;
            resetSelection();
            if (count > 0)
                selectMode = true;
            else
                updateHandler.sendEmptyMessage(0);
            return;
        }

        // A folder directly in the category returns to the top level (null); a deeper one climbs
        // to its parent.
        if (currentFolder != null) {
        // In A Folder, Go To Parent
            if(store.isInCategory(currentFolder))
                currentFolder = null;
            else
                currentFolder = store.getParentItem(currentFolder);
        }
        if (currentFolder == null) {
            // A second press within the three-second window sends message 2 after 100 ms, and that
            // runs checkNetwork, which opens MainActivity or shows the offline dialog.
            if (backPressed == true) {
                toast.cancel();
                Message msg = Message.obtain(messageHandler, 2);
                MusicFragment.this.messageHandler.sendMessageDelayed(msg, 100);
            } else {
                toast.setText(R.string.backkey_exitmsg);
                toast.show();
                backPressed = true;
                Message msg = Message.obtain(messageHandler, 0);
                MusicFragment.this.messageHandler.sendMessageDelayed(msg, 3000);
            }
            // Blocks the calling thread for 100 ms on either branch.
            SystemClock.sleep(100);
        } else {
            reloadCurrent();
        }
    }
    //--------------------------------------------------------------------------------
    public void checkNetwork() {
        // Online with pendingReturn set returns the music result. Online without it opens
        // MainActivity and finishes this activity. Offline shows a retry-or-exit dialog.
        if(NetworkUtil.isNetworkAvailable(requireContext())) {
            if(pendingReturn) {
                finishWithMusicResult();
                return;
            }
            Intent intent = new Intent(activity, MainActivity.class);
            startActivity(intent);
            activity.finish();
        } else {
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setTitle("네트워크가 접속되지 않았습니다. \n보관함을 종료하시겠습니까?");
            dlg.setPositiveButton("새로고침", (di, i) -> retryNetworkCheck(di, i));
            dlg.setNegativeButton("종료", (di, i) -> exitApp(di, i));
            try {
                // A failure to show the dialog is caught and ignored.
                dlg.create().show();
            } catch(Exception e) { }
        }
    }
    //---------------------------------------------------------------------------------------------
    // 체크상태와 선택모드를 취소한다.
    @SuppressLint("DefaultLocale")
    public void resetSelection() {
        selectMode = false;
        selectedCount = 0;
        // The null checks let this run before enterSelectMode has made the label or onCreateView
        // has made the adapter.
        if(selectionText != null)
            selectionText.setText(String.format("%d개 선택", 0));
        if(adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetInvalidated();
        }
    }
    //--------------------------------------------------------------------------------
    public DocumentFile createDirectory(String dirName, DocumentFile parentDir){
        // 폴더를 생성한다. 실패하면 null
        return parentDir.createDirectory(dirName);
    }
    //--------------------------------------------------------------------------------
    @SuppressLint("InflateParams")
    public void enterSelectMode(FrameLayout headerFrame, FrameLayout subFrame, FrameLayout menuFrame, Handler handler) {
        // Must run before showItemMenu, the header buttons and any backup, because menuLayout,
        // titleLayout and allSelectLayout are only assigned here, and
        // CopyToFolderTask.onPreExecute uses the last two.
        if(activity == null) return;

        selectMode = true;
        allSelected = false;
        selectedCount = 0;

        // Kept so loadFolder and onBackKey can signal the host when the list or the mode changes.
        updateHandler = handler;

        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.book_shelf_top_frame_layout, null);

        selectionText = view.findViewById(R.id.itemText);

        titleLayout = view.findViewById(R.id.titleLayout);
        titleLayout.setOnClickListener(v -> onTitleClick(v));
        renameImage = view.findViewById(R.id.renameImageView);
        renameImage.setOnClickListener(v -> onRenameClick(v));
        removeImage = view.findViewById(R.id.removeImageView);
        removeImage.setOnClickListener(v -> onRemoveClick(v));
        fileMoveImage = view.findViewById(R.id.filemoveImageView);
        fileMoveImage.setOnClickListener(v -> onFileMoveClick(v));
        menuImage = view.findViewById(R.id.menuImageView);
        menuImage.setOnClickListener(v -> onMenuClick(v));

        headerFrame.removeAllViews();
        headerFrame.addView(view);

        view = mInflater.inflate(R.layout.book_shelf_sub_frame_layout, null);
        allSelectLayout = view.findViewById(R.id.allSelectLayout);
        allSelectLayout.setOnClickListener(v -> onSelectAllClick(v));
        subFrame.removeAllViews();
        subFrame.addView(view);

        // The caller's frame becomes the popup container that showItemMenu fills and toggles.
        menuLayout = menuFrame;
    }
    //--------------------------------------------------------------------------------
    // 쓰레드처리가 되지 않는 복사
    public void copyDirectory(File src, File dst, DocumentFile dstDir) {
        // Runs on the copy task's thread and walks src recursively. tmpFile mirrors each entry as
        // a plain path under dst, used only for existence checks and logging, while the bytes go
        // through the DocumentFile dstDir. A src that cannot be listed is copied as a single file.
        File[] files = src.listFiles();

        //소스경로가 폴더일 경우와 파일일 경우 처리
        if (files != null)
            for (File f : files) {
                // Cancellation is checked before each entry, so a cancelled copy stops at the next
                // file or folder.
                if(copyTask.isCancelled())
                    return;
                File tmpFile = new File(
                        dst.getAbsolutePath()
                                + File.separator
                                + f.getName());

                Log.d("storagebox.Music", "fileCopy] Move Start : " + f.getAbsolutePath() + " -> " + tmpFile.getAbsolutePath());

                if (f.isDirectory()) {
                    DocumentFile subDir;
                    // When the mirrored path does not exist, a subfolder is created under dstDir.
                    // Otherwise findFile looks up the subfolder of that name under dstDir.
                    if(!tmpFile.exists()) {
                        // 폴더 생성
                        if ((subDir = createDirectory(f.getName(), dstDir)) != null) {
                            Log.d("storagebox.Music", "fileCopy] Temp Folder mkdir success : " + tmpFile.getAbsolutePath());
                        } else {
                            // 실패하면 이 폴더를 skip
                            Log.d("storagebox.Music", "fileCopy] Temp Folder mkdir fail : " + tmpFile.getAbsolutePath());
                            copyFailed = true;
                            continue;
                        }
                    } else {
                        Log.d("storagebox.Music", "fileCopy] Temp Folder already exist : " + tmpFile.getAbsolutePath());
                        subDir = dstDir.findFile(f.getName());
                    }

                    // Recurses with both the mirrored path and the matching DocumentFile, so
                    // nested folders keep their structure.
                    copyDirectory(f, tmpFile, subDir);

                } else {
                    // 파일카피
                    Log.d("storagebox.Music","fileCopy] Move Try : " + f.getAbsolutePath() + " -> " + tmpFile.getAbsolutePath());
                    copyFile(dstDir, f);
                }
            }
        else { // 복사할 대상이 파일일 경우
            copyFile(dstDir, src);
        }
    }
    //--------------------------------------------------------------------------------
    public void copyFile(DocumentFile treeFile, File srcFile) {
        // tmpFile - 복사할 파일 ( 폴더 Uri, 파일 Uri )
        Log.d("storagebox.Music","fileCopy] tmpFile Craete : " + treeFile.getUri() + "/" + srcFile.getName());

        DocumentFile tmpFile = treeFile.createFile("audio/mp3", srcFile.getName());

        if (tmpFile == null) {
            Log.d("storagebox.Music", "fileCopy] tmpFile Null!!!");
            copyFailed = true;
        } else if(tmpFile.getUri() == null) {
            Log.d("storagebox.Music","fileCopy] tmpFile Uri Null!!!");
            copyFailed = true;
        } else {
            Log.d("storagebox.Music", "fileCopy] tmpFile Uri : " + tmpFile.getUri());

            Uri uri = tmpFile.getUri();

            OutputStream outputStream;
            try {
                outputStream = getActivity().getContentResolver().openOutputStream(uri, "w");
                InputStream inputStream = new FileInputStream(srcFile);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    // A zero-length file never enters the loop, so the division by total is never
                    // reached with zero.
                    long total = srcFile.length();
                    long sum = 0;

                    Log.d("progress", "total file size : " + total);

                    while ((len = inputStream.read(buf)) > 0) {
                        if(copyTask.isCancelled()) {
                            break;
                        }
                        outputStream.write(buf, 0, len);

                        // handler에 message를 전달한다.
                        Message msg = copyProgressHandler.obtainMessage();
                        msg.what = 0;
                        // The percent is computed before sum grows, so a 4096-byte file posts 0,
                        // 25, 50 and 75.
                        msg.obj = (int) (100 * sum / total);
                        copyProgressHandler.sendMessage(msg);
                        sum += len;
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    copyFailed = true;
                    tmpFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                    copyFailed = true;
                    tmpFile.delete();
                } finally {
                    // Both streams are closed on every path through the inner try, and a cancelled
                    // copy removes the partially written document.
                    outputStream.close();
                    inputStream.close();
                    if(copyTask.isCancelled()) {
                        tmpFile.delete();
                    }
                }
            } catch (FileNotFoundException e) {
                // These catches cover failures to open either stream before the copy loop starts.
                e.printStackTrace();
                copyFailed = true;
                tmpFile.delete();
            } catch (IOException e) {
                e.printStackTrace();
                copyFailed = true;
                tmpFile.delete();
            }
        }
    }
    //--------------------------------------------------------------------------------
    public class RenameDialog extends Dialog {
        /**
         * Built in onCreate; onEditorAction reads the typed name from it.
         */
        EditText nameInput = null;
        FileItem target;

        public RenameDialog(Context context, FileItem t) {
            super(context);
            target = t;
        }
        //--------------------------------------------------------------------------------
        private boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
            // On the done action, an empty name only closes the dialog.
            // Otherwise ".mp3" is added unless the name already ends with it, so "song" becomes
            // "song.mp3".
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String name = nameInput.getText().toString();
                if (name.length() > 0) {
                    // Strips ASCII punctuation before the extension is added, so typing "my-song!"
                    // ends as "mysong.mp3", and a name of only punctuation just closes the dialog.
                    name = name.replaceAll("\\p{Punct}","");
                    if (name.length() > 0) {
                        if(name.endsWith(".mp3"))
                            target.rename(name);
                        else
                            target.rename(name + ".mp3");

                        // Reloads through the recursive path with the renamed item so the list
                        // shows its new name.
                        loadFolder(target);
                    }
                }
                dismiss();
            }
            // Returning false lets the input method's default handling of the action run as well.
            return false;
        }
        //--------------------------------------------------------------------------------
        private void onRenameDismiss(DialogInterface di) {
            adapter.notifyDataSetChanged();
        }
        //--------------------------------------------------------------------------------
        @Override
        protected void onCreate(Bundle saveInstanceState) {
            // Drops the title bar, makes the window background transparent, fills the field with
            // the current title with the cursor at the end, sizes the window to its content and
            // opens the keyboard. Any exception is swallowed, leaving the dialog only partly set
            // up.
            super.onCreate(saveInstanceState);
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                setContentView(R.layout.image_view_content_listview_rename);

                nameInput = findViewById(R.id.edittext_contentrename_editvalue);
                nameInput.setText(target.getTitle());
                nameInput.setSelection(nameInput.length());
                nameInput.setOnEditorActionListener((v, i, k) -> onEditorAction(v, i, k));

                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(getWindow().getAttributes());
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(params);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                setOnDismissListener(di -> onRenameDismiss(di));
            } catch(Exception e) { }
        }
    }
    //--------------------------------------------------------------------------------
    public class EmptyHelpDialog extends Dialog {
        Button helpButton = null;

        public EmptyHelpDialog(Context context) {
            super(context);
        }
        //--------------------------------------------------------------------------------
        private void onHelpButtonClick(View view) {
            // Shown through message 3. Its button posts message 5 after 100 ms, which returns the
            // music result to the caller, and closes the dialog.
            if (view.getId() == R.id.button_emptyhelp_book_page) {
                MusicFragment.this.messageHandler.sendEmptyMessageDelayed(5, 100);
                dismiss();
            }
        }
        //--------------------------------------------------------------------------------
        @Override
        protected void onCreate(Bundle saveInstanceState) {
            super.onCreate(saveInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.image_view_content_listview_emptyhelp);

            helpButton = findViewById(R.id.button_emptyhelp_book_page);
            helpButton.setOnClickListener(view -> onHelpButtonClick(view));

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
        }
    }

    // 리스트 항목
    public class ContentItem {
        private FileItem item;
        private Bitmap thumbnail;
        private String title;
        private String pageInfo = "";
        private String description = "";
        private boolean checked = false;
        private boolean isDirectory = false;
        private boolean isZip = false;
        private boolean isFolder = false;
        private boolean infoLoaded = false;
        private boolean animated = false;
        private boolean onSdCard = false;

        public ContentItem(FileItem fItem) {
            try {
                item = fItem;
                if(item != null) {
                    // Any path that does not start with the app's first external files directory
                    // counts as on the SD card, including paths elsewhere on primary storage.
                    String storage = requireContext().getExternalFilesDirs(null)[0].getPath();
                    isDirectory = item.getFile().isDirectory();
                    onSdCard = !item.getFile().getAbsolutePath().startsWith(storage);
                    title = item.getTitle();
                } else
                    title = "..";
            } catch (Exception e) { }
        }

        public boolean isChecked() { return checked; }

        /**
         * Runs on ThumbnailLoadTask's thread. It fills isZip, the description (a stored attribute
         * or else the formatted last-modified time, which is saved back) and the thumbnail. An
         * exception leaves infoLoaded false, so the next draw queues the row again.
         */
        public void loadDetails() {
            try {
                if (item != null) {
                    isDirectory = item.getFile().isDirectory();
                    isZip = item.getFile().getAbsolutePath().endsWith(".zip");
                    description = item.getStringAttribute("description");
                    if (description.length() == 0) {
                        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                        description = formatDate.format(new Date(item.getFile().lastModified()));
                        item.putStringAttribute("description", description);
                        // Reads back the stored value, so the row shows what FileItem actually
                        // keeps.
                        description = item.getStringAttribute("description");
                    }
                    thumbnail = item.loadDefaultThumbnail(activity);
                }
                infoLoaded = true;
            } catch (Exception e) { }
        }

        public String getDownloadDate() {
            // Same date fallback as loadDetails, for when getView draws a row on the main thread
            // before its details have loaded.
            try {
                if (item != null && description.length() == 0) {
                    SimpleDateFormat formatDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                    description = formatDate.format(new Date(item.getFile().lastModified()));
                    item.putStringAttribute("description", description);
                    description = item.getStringAttribute("description");
                }

            } catch(Exception e) { }
            return description;
        }

        public FileItem getFile() {
            return item;
        }

        public String getPlayTime() {
            try {
                // Reads the duration once and caches it in the page_info attribute and the field.
                // 3725000 ms gives 3725 s, so hour 1, min 2, sec 5 and "1 : 2 : 5"; 185000 ms
                // gives "3 : 5", with no zero padding. A missing duration makes parseLong throw,
                // so the result is empty and is tried again on the next draw.
                if (item != null && item.getFile().isFile() && pageInfo.length() == 0) {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(item.getFile().getPath());
                    String durationText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                    long totalTime = Long.parseLong(durationText); //ms
                    long totalTimeSec = totalTime/1000;
                    long hour = totalTimeSec/3600;
                    long hourHandle = hour*3600;
                    long min = (totalTimeSec-hourHandle)/60;
                    long minHandle = min*60;
                    long sec = totalTimeSec - (hourHandle+minHandle);

                    Log.i("storagebox.Music", "TIME = "+durationText);
                    String runningTime = hour+" : "+min+" : "+sec;

                    if(hour == 0)
                        runningTime = min+" : "+sec;
                    item.putStringAttribute("page_info", runningTime);
                    pageInfo = item.getStringAttribute("page_info");
                }
            } catch(Exception e) { }
            return pageInfo;
        }

        public String getTitle() { return title; }
    }
    //--------------------------------------------------------------------------------
    public class ItemAdapter extends BaseAdapter {
        /**
         * Public and replaced wholesale by ListLoadTask and by the delete paths; getView and the
         * click listeners read it by position.
         */
        public ArrayList<ContentItem> items;
        private Context context;
        private Animation fadeIn;

        public ItemAdapter(Context cont, ArrayList<ContentItem> iList) {
            // Three-second fade-in with deceleration, played once for each zip thumbnail that
            // appears.
            fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setDuration(3000);
            context = cont;
            items = iList;
        }

        public void selectAll() {
            // Writes the fragment's selectedCount and skips the up row, so [up, a, b] ends with a
            // count of 2.
            selectedCount = 0;
            for(ContentItem item : items) {
                if(item.getFile() != null) {
                    item.checked = true;
                    selectedCount++;
                }
            }
        }

        public void clearSelection() {
            selectedCount = 0;
            for(ContentItem item : items) {
                item.checked = false;
            }
        }

        public ContentItem getCheckedItem() {
            // Returns the first checked row in list order, or null when nothing is checked.
            ContentItem desired = null;
            for(ContentItem item : items) {
                if(item.checked == true) {
                    desired = item;
                    break;
                }
            }
            return desired;
        }

        @Override
        public ContentItem getItem(int i) { return items.get(i); }
        @Override
        public long getItemId(int i) { return 0; }
        @Override
        public int getCount() { return items.size(); }

        //--------------------------------------------------------------------------------
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row view when one is given. The icon is chosen in order: directory
            // (with an SD variant), up row, details not loaded yet (the row is queued and a music
            // icon shown), zip, then any other file. Checked rows get inverted colours.
            try {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if(view == null)
                    view = inflater.inflate(R.layout.image_view_content_listview_row, viewGroup, false);
                TextView label = view.findViewById(R.id.image_view_content_listview_row_label);
                TextView downloadData = view.findViewById(R.id.image_view_content_listview_row_download_date);
                TextView pageInfo = view.findViewById(R.id.image_view_content_listview_row_pageinfo);
                TextView storageTextView = view.findViewById(R.id.textView_content_listview_row_storage_state);
                ImageView imageView = view.findViewById(R.id.image_view_content_listview_row_imageview_contentstate);


                ContentItem item = items.get(i);
                // A recycled view may still carry the fade from the row it showed before.
                imageView.setAnimation(null);
                if (item.isDirectory) {
                    // 폴더 아이콘
                    if (item.onSdCard) {
                        imageView.setImageResource(R.drawable.icon_folder_y_sd); // SD 카드 전용
                    } else {
                        imageView.setImageResource(R.drawable.icon_folder_y);
                    }
                } else if (item.getFile() == null) {
                    imageView.setImageResource(R.drawable.icon_folder_up);
                } else if (item.infoLoaded == false) {
                    // A row can be queued on every draw until it loads; the loader skips rows
                    // whose infoLoaded is already set.
                    if (thumbnailTask != null)
                        thumbnailTask.enqueue(item);
                    imageView.setImageResource(R.drawable.icon_music);
                } else if (item.isZip) {
                    if (item.isFolder) {
                        imageView.setImageResource(R.drawable.icon_folder_b);
                    } else if (item.thumbnail == null) {
                        imageView.setImageResource(R.drawable.icon_book_blank);
                    } else {
                        imageView.setImageBitmap(item.thumbnail);
                        if (item.animated == false) {
                            imageView.startAnimation(fadeIn);
                            item.animated = true;
                        }
                    }
                } else {
                    if (item.thumbnail != null) {
                        imageView.setImageBitmap(item.thumbnail);
                    } else {
                        imageView.setImageResource(R.drawable.icon_book_missing);
                    }
                }
                // 파일삭제 체크여부 표시
                if (item.isChecked() == false) {
                    label.setTextColor(Color.BLACK);
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    label.setTextColor(Color.WHITE);
                    view.setBackgroundColor(ContextCompat.getColor(activity, R.color.item_select_bg));
                }
                label.setText(item.getTitle());
                // Storage, date and play time are only shown for file rows, never for folders or
                // the up row.
                if(!item.isDirectory && item.getFile() != null) {
                    storageTextView.setVisibility(View.VISIBLE);
                    storageTextView.setText(item.onSdCard?getString(R.string.storage_external):getString(R.string.storage_local));
                } else
                    storageTextView.setVisibility(View.GONE);

                if(!item.isDirectory && item.getFile() != null) {
                    // 파일일경우 구매일자를 출력한다.
                    downloadData.setVisibility(View.VISIBLE);
                    pageInfo.setVisibility(View.VISIBLE);

                    downloadData.setText(String.format("구매일자 : %s", item.getDownloadDate()));

                    // The first draw of each file row reads its metadata on the main thread,
                    // through getPlayTime.
                    pageInfo.setText(String.format("재생시간 : %s", item.getPlayTime()));
                } else {
                    downloadData.setVisibility(View.GONE);
                    pageInfo.setVisibility(View.GONE);
                }
            } catch(Exception e) { }
            return view;
        }
    }

    //--------------------------------------------------------------------------------
    @SuppressLint("StaticFieldLeak")
    class ListLoadTask extends AsyncTask<Void, Void, Void> {
        private FileItem folder = null;
        private String category = null;
        private boolean recursive;
        private ArrayList<ContentItem> itemList = new ArrayList<>();

        //--------------------------------------------------------------------------------
        public ListLoadTask(Context context, FileItem fItem) {
            this.folder = fItem;
            startProgressPolling(context);
        }

        //--------------------------------------------------------------------------------
        public ListLoadTask(Context context, FileItem fItem, boolean all) {
            this.recursive = all;
            this.folder = fItem;
            startProgressPolling(context);
        }

        //--------------------------------------------------------------------------------
        public ListLoadTask(Context context, String cat) {
            this.category = cat;
            startProgressPolling(context);
        }

        //--------------------------------------------------------------------------------
        private void startProgressPolling(Context context) {
            try {
                // new Handler() binds to the constructing thread; the tasks are built on the main
                // thread here.
                pollHandler = new Handler();
                pollHandler.post(pollRunnable);
                waitFrame.setVisibility(View.VISIBLE);
            } catch(Exception e) { }
        }

        //--------------------------------------------------------------------------------
        private Handler pollHandler;
        /**
         * Reposts itself every 100 ms while pollHandler is set, and removeCallbacks keeps only one
         * pending copy. onPostExecute clears pollHandler to end the loop.
         */
        private final Runnable pollRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (pollHandler != null) {
                        pollHandler.removeCallbacks(pollRunnable);
                        pollHandler.postDelayed(pollRunnable, 100);
                    }
                } catch(Exception e) { }
            }
        };

        //--------------------------------------------------------------------------------
        @Override
        protected Void doInBackground(Void... unUsed) {
            Log.i("storagebox.Music", "UpdateListTask.doInBackground START : " + new Date().toString());
            try {
                // Writes the fragment's items field from this pool thread; a failure while
                // building the rows turns itemList to null, and onPostExecute then returns before
                // touching the adapter.
                if (folder == null) {
                    items = store.getContents(category);
                } else {
                    if (recursive)
                        items = store.getParentContents(folder);
                    else
                        items = store.getChildren(folder);
                }
                if (items != null) {
                    try {
                        for (FileItem f : items) {
                            ContentItem item = new ContentItem(f);
                            itemList.add(item);
                        }
                    } catch (Exception e) {
                        itemList = null;
                    }
                } else {
                    // With no contents, the next back or reload falls back to the category top
                    // level.
                    currentFolder = null;
                }
            } catch(Exception e) { }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            try {
                pollHandler = null;

                // Rows from the previous listing are dropped from the thumbnail queue.
                if (thumbnailTask != null)
                    thumbnailTask.clearQueue();

                if(itemList == null)
                    return;
                // A category listing keeps currentFolder as it was.
                if (folder == null && category != null) {
                    // 카테고리 목록이면 현재 폴더를 바꾸지 않는다
                } else {
                    // Keeps the first entry as returned by the store, before sorting, or the
                    // requested folder when the listing is empty.
                    if (itemList.size() > 0) {
                        FileItem it = itemList.get(0).getFile();
                        currentFolder = it;
                    } else {
                        currentFolder = folder;
                    }
                }
                SharedPreferences pref = WeStoreApp.instance.getSharedPreferences("NotificationEnv", Context.MODE_PRIVATE);
                // ORDER_OPTION is stored as a string: 2 and 3 sort by size (ascending or
                // descending), 4 and 5 by last-modified time (oldest or newest first), 1 by name
                // descending, and anything else by name ascending. A non-number makes parseInt
                // throw, which skips the rest of this method.
                final int orderOption = Integer.parseInt(pref.getString("ORDER_OPTION","0"));
                Log.d("SORT", "orderOption : " + orderOption);

                Comparator<ContentItem> comparator;
                // Sorting happens before the up row is inserted, so every compared row has a file.
                if(orderOption == 2 || orderOption == 3) {
                    Log.d("SORT", "order by : data size");
                    comparator = new Comparator<ContentItem>() {
                        @Override
                        public int compare(ContentItem obj1, ContentItem obj2) {
                            File f1 = obj1.getFile().getFile();
                            File f2 = obj2.getFile().getFile();

                            long s1 = f1.length();
                            long s2 = f2.length();

                            try {
                                // A directory's size is its own length plus the lengths of its
                                // direct children only; a folder holding files of 100 and 300
                                // bytes counts as its length plus 400.
                                if(f1.isDirectory()) {
                                    File[] list = f1.listFiles();
                                    for (File file : list)
                                        s1 += file.length();
                                }
                            } catch (Exception e) {
                                s1 = f1.length();
                            }
                            try {
                                if(f2.isDirectory()) {
                                    File[] list = f2.listFiles();
                                    for (File file : list)
                                        s2 += file.length();
                                }
                            } catch (Exception e) {
                                s2 = f2.length();
                            }
                            Log.d("SORT", "compare start: " + f1.getName() + " / " + f2.getName());
                            Log.d("SORT", "compare start: " + s1 + " / " + s2);

                            if(s1 > s2) {
                                Log.d("SORT", "compare start: 1");
                                if(orderOption == 2)
                                    return 1;
                                else
                                    return -1;
                            } else if(s1 == s2){
                                Log.d("SORT", "compare start: 0");
                                return 0;
                            } else {
                                Log.d("SORT", "compare start: -1");
                                if(orderOption == 2)
                                    return -1;
                                else
                                    return 1;
                            }
                        }
                    };
                } else if(orderOption == 4 || orderOption == 5) {
                    Log.d("SORT", "order by : date");
                    comparator = new Comparator<ContentItem>() {
                        @Override
                        public int compare(ContentItem obj1, ContentItem obj2) {
                            File f1 = obj1.getFile().getFile();
                            File f2 = obj2.getFile().getFile();

                            Log.d("SORT", "compare start: " + f1.getName() + " / " + f2.getName());
                            Log.d("SORT", "compare start: " + f1.lastModified() + " / " + f2.lastModified());
                            // Comparing the sign of the difference returns 1 when f1 is newer
                            // under option 4, so option 4 lists oldest first and option 5 newest
                            // first.
                            if(f1.lastModified() - f2.lastModified() > 0) {
                                if(orderOption == 4)
                                    return 1;
                                else
                                    return -1;
                            }else if(f1.lastModified() - f2.lastModified() == 0) {
                                return 0;
                            }else {
                                if(orderOption == 4)
                                    return -1;
                                else
                                    return 1;
                            }
                        }
                    };
                } else {
                    Log.d("SORT", "order by : name");
                    comparator = new Comparator<ContentItem>() {
                        @Override
                        public int compare(ContentItem obj1, ContentItem obj2) {
                            File f1 = obj1.getFile().getFile();
                            File f2 = obj2.getFile().getFile();

                            // String.compareTo compares UTF-16 code units, so "Zoo" sorts before
                            // "apple".
                            int value = f1.getName().compareTo(f2.getName());
                            Log.d("SORT", "compare start: " + f1.getName() + " / " + f2.getName());
                            Log.d("SORT", "compare : " + value);


                            if(orderOption == 1)
                                return -value;
                            else
                                return value;
                        }
                    };
                }
                Collections.sort(itemList, comparator);
                if (itemList.size() > 0) {
                    // Clears the old list object before replacing it.
                    adapter.items.clear();
                    // Entries that sit directly in the category get no up row; deeper listings get
                    // one prepended at position 0.
                    if (store.isInCategory(itemList.get(0).getFile()))
                        currentFolder = null;
                    else {
                        ContentItem item = new ContentItem(null);
                        itemList.add(0, item);
                    }
                    adapter.items = itemList;
                    emptyFrame.setVisibility(View.INVISIBLE);
                } else {
                    // An empty category, or an empty folder directly in it, shows the empty frame.
                    // An empty deeper folder shows only the up row so the user can climb out.
                    if (folder == null)
                        emptyFrame.setVisibility(View.VISIBLE);
                    else if (store.isInCategory(folder) == false) {
                        ContentItem item = new ContentItem(null);
                        itemList.add(0, item);
                        adapter.items = itemList;
                    } else {
                        emptyFrame.setVisibility(View.VISIBLE);
                    }
                }
                adapter.notifyDataSetChanged();
                listView.setSelection(0);
                waitFrame.setVisibility(View.INVISIBLE);
                // Clearing loadTask lets onStart load again if the list is later found empty.
                loadTask = null;
            } catch(Exception e) { }
        }
    }

    //--------------------------------------------------------------------------------
    @SuppressLint("StaticFieldLeak")
    class ThumbnailLoadTask extends AsyncTask<Void, Void, Void> {
        private Queue<ContentItem> queue = new LinkedList<>();
        private Handler handler = new Handler();
        private Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshAdapter();
            }
        };

        //--------------------------------------------------------------------------------
        private void refreshAdapter() {
            adapter.notifyDataSetChanged();
        }

        //--------------------------------------------------------------------------------
        public void enqueue(ContentItem item) {
            synchronized(queue) {
                queue.add(item);
            }
        }

        //--------------------------------------------------------------------------------
        public void clearQueue() {
            synchronized(queue) {
                queue.clear();
            }
        }

        //--------------------------------------------------------------------------------
        @Override
        protected Void doInBackground(Void... unUsed) {
            // The first pass waits a second, giving the first screen of rows time to be drawn and
            // queued.
            SystemClock.sleep(1000);
            // Drains the queue until the task is cancelled, so rows drawn later are loaded too.
            while(!isCancelled()) {
                Queue<ContentItem> local;
                synchronized(queue) {
                    // The snapshot is taken and the queue cleared under the lock, so loadDetails
                    // runs without holding it and getView's enqueue never waits on disk or media
                    // work.
                    local = new LinkedList<>(queue);
                    queue.clear();
                }
                for(ContentItem item : local) {
                    if (item.infoLoaded == false) {
                        item.loadDetails();
                        // Removing before posting leaves at most one refresh pending, so a burst
                        // of loads causes one notifyDataSetChanged.
                        handler.removeCallbacks(refreshRunnable);
                        handler.post(refreshRunnable);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;    // cancel(true) interrupts the wait
                }
            }
            return null;
        }

        //--------------------------------------------------------------------------------
        @Override
        protected void onPostExecute(Void unUsed) {
            super.onPostExecute(unUsed);
        }
    }
    //--------------------------------------------------------------------------------
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) interrupts the loader's sleep, which ends its loop.
        if (thumbnailTask != null)
            thumbnailTask.cancel(true);
    }
    //--------------------------------------------------------------------------------
    public void finishWithMusicResult() {
        try {
            // Returns RESULT_OK with RETURN set to GO_MUSIC_SITE to the activity that started the
            // host, and finishes the host.
            pendingReturn = false;
            Bundle b = new Bundle();
            b.putString("RETURN", "GO_MUSIC_SITE");
            Intent intent = new Intent();
            intent.putExtras(b);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } catch(Exception e) { }
    }
    //--------------------------------------------------------------------------------
    @SuppressLint("WrongConstant")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100: // 백업 폴더 선택
                    Uri treeUri = resultData.getData();
                    // The grant taken below keeps only the read and write bits of the returned
                    // flags, the only modes takePersistableUriPermission accepts. The copy then
                    // runs on AsyncTask's default executor, apart from the fragment's pool.
                    Log.i("storagebox.Music", "onActivityResult OK : " + treeUri.getPath());

                    // '사용자가 선택한 파일' 에 대한 Uri 권한 유지
                    getActivity().getContentResolver().takePersistableUriPermission(
                            resultData.getData(),
                            resultData.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    copyTask = new CopyToFolderTask();
                    copyTask.execute(treeUri);
                    break;
            }
        }
    }
    //--------------------------------------------------------------------------------
    class CopyToFolderTask extends AsyncTask<Uri, String[], File> {
        @Override
        protected File doInBackground(Uri... uris) {

            // The tree Uri's path is used only as the prefix for copyDirectory's mirrored paths.
            File destFile = new File(uris[0].getPath());

            for(ContentItem item : adapter.items) {
                if(item.checked) {
                    Log.i("storagebox.Music", "checked item : " + item.getFile().getFileName());
                    String[] strings = new String[2];
                    strings[0] = item.getFile().getFileName();
                    strings[1] = "0";
                    // Announces each checked item by name with progress 0 before its copy starts.
                    publishProgress(strings);
                    copyDirectory(item.getFile().getFile(), destFile, DocumentFile.fromTreeUri(requireContext(), uris[0]));
                }
            }
            return null;
        }
        //--------------------------------------------------------------------------------
        @Override
        protected void onProgressUpdate(String[]...progress)
        {
            // Names longer than 25 characters are cut to the first 24 plus "...", so a
            // 30-character name shows as 27.
            String name = progress[0][0];
            if(name.length() > 25)
                name = name.substring(0, 24) + "...";
            progressText.setText("파일 복사중입니다\n" + name);
            progressBar.setProgress(Integer.parseInt(progress[0][1]));
        }
        //--------------------------------------------------------------------------------
        @Override
        protected void onPreExecute() {
            titleLayout.setEnabled(false);
            allSelectLayout.setEnabled(false);
            // Resets the flags that copyDirectory, copyFile, onBackKey and onPostExecute read,
            // before any copying starts.
            copyReady = false;
            copying = true;
            copyFailed = false;
            waitFrame.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            waitLayout.setBackgroundResource(R.drawable.layout_border_all);
            Log.i("storagebox.Music", "CopyFile Start");
        }
        //--------------------------------------------------------------------------------
        @Override
        protected void onPostExecute(File file) {
            // Also runs when cancelCopy calls it directly after cancel(true), because AsyncTask
            // then calls onCancelled instead. A failure shows an error dialog, a finished copy
            // offers to delete the originals, and a cancelled one falls back to onBackKey, which
            // clears the selection in select mode.
            titleLayout.setEnabled(true);
            allSelectLayout.setEnabled(true);
            copyReady = true;
            copying = false;

            waitFrame.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setText("");
            waitLayout.setBackground(null);
            // A failed copy must not offer to delete the originals.
            if(copyFailed)
                new AlertDialog.Builder(activity).setTitle("파일 복사에 실패했습니다.").setPositiveButton("확인", null).create().show();
            else if(!copyTask.isCancelled()) {
                confirmDeleteCopied();
            } else
                onBackKey();

            Log.i("storagebox.Music", "CopyFile End");
        }
    }
    //--------------------------------------------------------------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            // onCreateView assigns activity again from getActivity.
            this.activity = (Activity) context;
        }
    }
    //--------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
    }
    //--------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle instanceState) {
        // The shared pool has 60 core threads, up to 80, a 10-second keep-alive and a queue of 80.
        // The receiver reloads the current folder when a broadcast arrives whose CATEGORY extra is
        // "music".
        super.onCreate(instanceState);
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(80);
        executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, queue);

        Log.i("storagebox.Music", "RECEIVER : " + receiver);
        // 브로드캐스트 리시버 설정
        receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.WeStoreQC.download.SEND_BROAD_CAST");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String category = intent.getStringExtra("CATEGORY");
                Log.i("storagebox.Music", "Broadcast.onReceive : " + category);
                if(category != null && category.compareTo("music") == 0)
                    loadFolder(currentFolder);
            }
        };
    }
    //--------------------------------------------------------------------------------
    public void refreshOnUiThread() {
        // Lets other code request a category reload; runOnUiThread plus the posted Handler keep
        // the load on the main thread.
        if(getActivity() != null)
            getActivity().runOnUiThread(() -> reloadListPosted());
    }
    //--------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: the wait and empty views must exist before any ListLoadTask starts,
        // and the adapter must exist before onStart and onResume use it. The thumbnail task starts
        // before the store check, so it is already running even if this returns null.
        Log.i("storagebox.Music", "onCreateView");
        rootView = inflater.inflate(R.layout.image_view_content_listview, container, false);
        activity = getActivity();
        if(activity != null) {
            // The host must be an InventoryActivity, or the cast throws.
            InventoryActivity parentActivity = (InventoryActivity) activity;
            parentActivity.setAfterTask(activityRefresh);
        }

        waitFrame = rootView.findViewById(R.id.waitFrameLayout);
        progressText = rootView.findViewById(R.id.progressText);
        progressBar = rootView.findViewById(R.id.progressBarPercent);
        waitLayout = rootView.findViewById(R.id.waitLinearLayout);
        waitFrame.setVisibility(View.INVISIBLE);

        // 목록이 비었을 때 보여주는 안내문
        emptyFrame = rootView.findViewById(R.id.emptyMusicFrameLayout);
        moveButton = emptyFrame.findViewById(R.id.moveMusicButton);
        moveButton.setOnClickListener(v -> onMoveMusicClick(v));

        toast = Toast.makeText(rootView.getContext(), "null", Toast.LENGTH_SHORT);

        // Each new view cancels the previous thumbnail task and starts one new task. It runs until
        // cancelled, so it gets the page's pool rather than AsyncTask's serial executor.
        if (thumbnailTask != null)
            thumbnailTask.cancel(true);
        // Started on the fragment's pool, which onCreate must already have built.
        thumbnailTask = new ThumbnailLoadTask();
        thumbnailTask.executeOnExecutor(executor);
        try {
            store = FileManager.getInstance();
            // Without a FileManager the fragment shows a message and returns no view.
            if (store == null) {
                Toast.makeText(rootView.getContext(), "object is error", Toast.LENGTH_LONG).show();
                return null;
            }
        } catch(Exception e) { }
        listView = rootView.findViewById(R.id.listview);
        TextView titleBar = rootView.findViewById(R.id.image_view_content_listview_title);
        adapter = new ItemAdapter(rootView.getContext(), new ArrayList<ContentItem>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        return rootView;
    }
}
