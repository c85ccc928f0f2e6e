/*
 * Lists book files from the repository and lets the user open, rename, delete and back them up,
 * and steps back up through folders. ListLoadTask fetches items on the executor pool, sorts them
 * by a saved preference and installs them into BookListAdapter. getView then queues unloaded rows
 * on ThumbnailTask, which loads details and thumbnails in the background and asks the adapter to
 * redraw. currentFile, selectMode, selectedCount and the adapter's item list are shared by the
 * click handlers, dialogs and tasks, and views are touched only from the UI thread.
 * enterSelectMode must run before the header buttons, menu and backup are used, because it creates
 * the views they rely on. Backup goes through a document-tree picker, then CopyFileTask, then an
 * optional delete of the copied originals.
 */
package app.download.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.DradeLio.comicviewer.CommicActivity;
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

////////////////////////////////////////////////////////////////////////////////
// 보관함 책 목록 프래그먼트
//
// RenameDialog     -- 이름바꾸기 창
// EmptyHelpDialog  -- 데이터가 없을때 나오는 도움말 창
// 메인 리스트        -- 로컬에서 가져온 데이터를 리스트에 로딩, 버튼에 대한 기능
////////////////////////////////////////////////////////////////////////////////

public class BookshelfFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds the rows the list view draws. Tasks and handlers read and replace adapter.items
     * directly, so it must exist before onStart, onResume or any click runs; onCreateView creates
     * it.
     */
    BookListAdapter adapter = null;
    boolean exitPending = false;            // 종료 타이머
    /**
     * One toast shared by the whole class. Back presses and folder messages change its text and
     * show it again, so a new message replaces the previous one instead of stacking.
     */
    public static Toast statusToast;

    /**
     * Folder or item the list is anchored to; null means the top level of the category.
     * ListLoadTask, back navigation and the download receiver all read and rewrite it.
     */
    private FileItem currentFile = null;    // 현재 파일
    private boolean selectMode = false;     // 선택사용설정
    private boolean allSelected = false;    // 전체선택
    private int selectedCount = 0;          // 선택개수
    /**
     * Set by the empty-screen button so that goToMain hands a result back to the caller instead of
     * starting a new main screen; setResultAndFinish clears it again.
     */
    private boolean returnToSite = false;   // 사이트로 결과 반환 여부

    private TextView selectCountView;       // 선택개수표시

    private LinearLayout titleLayout;       // 타이틀(뒤로) 레이아웃
    private ListView listView;              // 리스트
    private FrameLayout emptyLayout;        // 데이터가 없을때 초기 레이아웃
    private FrameLayout menuLayout;         // 이름바꾸기, 삭제 메뉴

    private ImageView fileMoveButton;       // 백업(복사) 버튼

    /**
     * Handler supplied by the host in enterSelectMode. loadList and handleBackPress send it
     * message 0, after starting a reload or when leaving select mode.
     */
    private Handler refreshHandler;         // 목록 갱신 시 알림 받을 핸들러
    /**
     * Latest list task. Its onPostExecute sets this back to null, and onStart skips a new initial
     * load while it is still set.
     */
    private AsyncTask<Void, Void, Void> listTask;
    private TextView progressText;
    private ProgressBar progressBar;
    private boolean copyDone;
    /**
     * True only between CopyFileTask.onPreExecute and onPostExecute; handleBackPress checks it to
     * offer cancelling instead of navigating.
     */
    private boolean copying = false;
    /**
     * Set by any failed directory creation, file creation or stream error during a backup, and it
     * suppresses the prompt to delete the copied originals.
     */
    private boolean copyFailed = false;
    private FrameLayout waitLayout;
    private LinearLayout waitLinearLayout;
    private LinearLayout allSelectLayout;

    /**
     * Pool built in onCreate; list loads and the long-running thumbnail loop both run on it.
     */
    Executor executor;

    /**
     * Created along with the fragment, so it handles messages on that thread's looper;
     * copyFileToUri posts percentages to it from the background copy.
     */
    ProgressHandler progressHandler = new ProgressHandler();

    BroadcastReceiver downloadReceiver = null;
    IntentFilter downloadFilter = null;

    private FileManager repository;
    /**
     * Last list fetched from the repository by ListLoadTask.doInBackground. deleteSelectedItems
     * removes deleted entries from it so it stays in step with the adapter.
     */
    private ArrayList<FileItem> files;
    private CopyFileTask copyTask;
    private View rootView;
    private Activity activity;

    /**
     * Background loader for row details and thumbnails. It is recreated in onCreateView and
     * cancelled in onDestroyView, and getView queues rows on it only while it is set.
     */
    private ThumbnailTask thumbnailTask = null;


    /**
     * Flips between checking every row that has a file and unchecking all rows. The adapter's
     * selectAll and deselectAll also rewrite selectedCount, so the label set below already shows
     * the new count.
     */
    @SuppressLint("DefaultLocale")
    private void toggleSelectAll(){
        if (allSelected) {
            adapter.deselectAll();
            allSelected = false;
        }
        else
        {
            adapter.selectAll();
            allSelected = true;
        }

        // 선택 수 표시
        if (selectCountView != null) {
            // For example, with three book rows under a parent row, select-all checks the three
            // and shows a count of 3, because the parent row has no file.
            selectCountView.setText(String.format("%d개 선택", selectedCount));
        }

        // 체크상태를 반영해 리스트뷰 다시 그린다.
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Answers whether the path names a directory with at least one entry. File.list returns null
     * for a missing path or a plain file, so both give false, as does an empty directory.
     */
    private boolean hasChildFiles(final String pPath)             // 파일의 유무를 체크해서 파일이있는지 부울값으로 return해 준다.
    {
        File sContents = new File(pPath);
        String[] sFileList = sContents.list();

        return sFileList != null && sFileList.length != 0;
    }

    // 메뉴 표시-----------------------------------------------------------------------
    private void showMenu() {
        // 이미 메뉴창 나오고 있으면 닫아버린다.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            // A second tap on the menu button while the menu is open only hides it, which makes
            // the button a toggle.
            menuLayout.setVisibility(View.INVISIBLE);
            return;
        }

        // sDP is the helper's result for one unit at the screen density. Text size and padding are
        // set as multiples of it so that the menu scales with the display.
        int sDP = NetworkUtil.dpToPx(1, activity.getResources().getDisplayMetrics().density);

        LinearLayout menuItemLayout = menuLayout.findViewById(R.id.menuItemLayout);
        // Rows are built fresh each time the menu opens, so clearing the layout first is what
        // keeps earlier rows from piling up.
        menuLayout.setVisibility(View.VISIBLE);

        // 표시 레이아웃 초기화
        menuItemLayout.removeAllViews();

        // 이름바꾸기 메뉴-----------------------------------------------
        TextView sItemView = new TextView(rootView.getContext());
        sItemView.setTextColor(ContextCompat.getColor(getContext(), R.color.list_font_color));
        sItemView.setText("이름바꾸기");
        sItemView.setTextSize(6 * sDP);
        sItemView.setPadding(5 * sDP, 5 * sDP, 5 * sDP, 5 * sDP);

        // Each menu row starts its action and then hides the menu itself, as the handlers further
        // down show.
        sItemView.setOnClickListener(this::onRenameMenuClick);
        menuItemLayout.addView(sItemView);
        //-----------------------------------------------------------

        // 삭제 메뉴------------------------------------------------
        sItemView = new TextView(rootView.getContext());
        sItemView.setTextColor(ContextCompat.getColor(getContext(), R.color.list_font_color));
        sItemView.setText("삭제");
        sItemView.setTextSize(6 * sDP);
        sItemView.setPadding(5 * sDP, 5 * sDP, 5 * sDP, 5 * sDP);
        sItemView.setOnClickListener(this::onDeleteMenuClick);
        menuItemLayout.addView(sItemView);
    }

    /**
     * Runs when the user confirms stopping a backup from handleBackPress. With no copy task there
     * is nothing to stop.
     */
    private void cancelCopy(DialogInterface dialog, int which) {
        if(copyTask == null)
            return;

        if(copyTask.isCancelled() == false) {
            copyTask.cancel(true);
            // AsyncTask does not call onPostExecute for a cancelled task, so it is called here to
            // hide the progress views and re-enable the header at once. Because the task now
            // reports cancelled, onPostExecute skips the delete prompt.
            copyTask.onPostExecute(null);
        }
    }

    private void onNetworkRetry(DialogInterface dialog, int which) {
        goToMain();
    }

    /**
     * Negative choice of the offline dialog in goToMain: the task is moved to the back, the
     * activity finishes and the process ends. A null activity is swallowed.
     */
    private void exitApp(DialogInterface dialog, int which) {
        try {
            activity.moveTaskToBack(true);
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (NullPointerException e) {

        }
    }

    /**
     * Thin adapters so that each header view can be wired with a method reference; each one
     * forwards to the action method.
     */
    private void onTitleClick(View v) {
        handleBackPress();
    }
    private void onRenameClick(View v) {
        renameSelected();
    }
    private void onRemoveClick(View v) {
        confirmDelete();
    }
    private void onFileMoveClick(View v) {
        startBackup();
    }

    private void onMenuClick(View v) {
        showMenu();
    }
    private void onSelectAllClick(View v) {
        toggleSelectAll();
    }
    /**
     * Menu rows close the pop-up after starting their action, so the menu does not stay open over
     * the rename dialog or the delete confirmation.
     */
    private void onRenameMenuClick(View v) {
        renameSelected();
        menuLayout.setVisibility(View.INVISIBLE);
    }
    private void onDeleteMenuClick(View v) {
        confirmDelete();
        menuLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the system folder picker and asks for read and write grants. The request code must
     * match the check in onActivityResult, which starts the copy once a folder is chosen.
     */
    private void openDocumentTree(DialogInterface dialog, int which) {
        Intent intent;
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 100);
    }

    /**
     * Button on the empty screen. It marks that a result should go back to the caller, then
     * goToMain either returns that result or shows the offline dialog.
     */
    private void onMoveButtonClick(View v) {
        returnToSite = true;
        goToMain();
    }

    /**
     * Delete path used by options item 10. Each pass scans from the start for the first checked
     * row, deletes its file, removes the row and scans again, because removing a row shifts every
     * later index. With rows A, B (checked) and C (checked), the first pass deletes B at index 1,
     * C moves to index 1 and the second pass deletes it; a third pass finds nothing and the loop
     * ends.
     */
    private void deleteSelectedItems(DialogInterface dialog, int which)
    {
        // 선택된 항목들을 찾아 차례로 삭제해준다.

        boolean sRepeat = true;
        int sPos;

        while (sRepeat) // 선택된 항목이 없을 때까지 반복
        {
            sRepeat = false;

            // 선택된 항목 인덱스 찾기
            sPos = -1;
            // The loop condition stops at the first match, so sPos always holds the lowest checked
            // index.
            for (int sIndex = 0; sIndex < adapter.items.size() && sPos == -1; sIndex++) {
                if (adapter.items.get(sIndex).isChecked()) {
                    sPos = sIndex;
                }
            }

            // 있으면 삭제한다.
            if (sPos > -1) {
                // 선택된 FileItem 삭제
                FileItem sFile = adapter.getItem(sPos).getFile();
                // The IsZip attribute is set to -1 on the item before its file is deleted, and the
                // log line records the stored value.
                sFile.putIntAttribute("IsZip", -1);
                Log.i("storagebox.Book", "FileContent IsZip : " + sFile.getIntAttribute("IsZip"));
                sFile.delete();

                // 리스트에서 뺀다. (어댑터 목록은 정렬되고 상위 항목이 있을 수 있어 항목으로 찾는다)
                files.remove(sFile);
                // Removing by position is valid here because sPos was found in this same list a
                // moment earlier.
                adapter.items.remove(sPos);

                // 반복
                sRepeat = true;
            }
        }
        // One redraw after all deletions, rather than one per item.
        adapter.notifyDataSetChanged();
    }

    // 리스트 채움, 주요 선택기-------------------------------------------------------------------------------------------------------------------------
    private void startInitialLoad() {
        // First load when the list is empty. An item passed in through the intent has its children
        // listed directly; otherwise the category list is loaded through loadRunnable.
        if (currentFile != null) {
            listTask = new ListLoadTask(rootView.getContext(), currentFile, false);
            listTask.executeOnExecutor(executor);
        } else {
            // The new Handler uses the current thread's looper. onStart calls this method through
            // runOnUiThread, so the posted load runs on the UI thread.
            Handler handler = new Handler();
            handler.post(loadRunnable);
        }
    }
    /**
     * Posts the category load to the UI thread's queue; reloadOnUi calls it through runOnUiThread.
     */
    private void startLoadOnUi() {
        Handler handler = new Handler();
        handler.post(loadRunnable);
    }    //------------------------------------------------------------------------------

    /**
     * Delete path used by the header and the menu. Checked rows have their files deleted and
     * unchecked rows are kept. The parent of the last deleted item is also removed when its
     * directory is left empty and it is not the root folder. The list is then reloaded with the
     * recursive form, anchored on the last deleted item.
     */
    private void deleteSelectedFiles(DialogInterface dialog, int which) // 선택된 파일과 폴더의 삭제 함수
    {
        // 선택된 항목들을 찾아 차례로 삭제해준다.
        ArrayList<BookItem> sItems = new ArrayList<BookItem>();
        FileItem sNewCurrent = null;
        FileItem sParent = null;
        String sParentPath = "";

        // 선택된 것만 삭제
        for (BookItem sItem : adapter.items) {
            if (sItem.isChecked()) {
                FileItem sFile = sItem.getFile();
                // Only the last checked item is remembered, so with several rows selected the
                // parent check and the reload use the last one in list order.
                sNewCurrent = sFile;
                sFile.putIntAttribute("IsZip", -1);
                Log.i("storagebox.Book", "FileContent IsZip : " + sFile.getIntAttribute("IsZip"));
                sFile.delete();
                // The parent path and the parent item both come from the file just deleted, and
                // each later match overwrites them.
                sParentPath = sFile.getFile().getParent();
                sParent = repository.getParentItem(sFile);
            } else {
                sItems.add(sItem);
            }
        }

        // hasChildFiles is false for an empty or missing parent directory. The relative-path
        // comparison keeps the root folder itself from being deleted.
        if(hasChildFiles(sParentPath) == false && sParent.getParentRelativePath().compareTo("/Wedisk") != 0)
        {
            sParent.delete();
        }

        // Swapping in the kept rows right away means the deleted rows disappear before the reload
        // below finishes.
        adapter.items = sItems;

        // 선택 상태 해제
        resetSelection();

        // UI반영
        loadList(sNewCurrent);
    }

    /**
     * Same steps as deleteSelectedFiles, but reached from confirmDeleteCopied after a finished
     * backup. The rows still checked from the copy are the ones removed.
     */
    private void deleteCopiedFiles(DialogInterface dialog, int which) {
        // 선택된 항목들을 찾아 차례로 삭제해준다.
        ArrayList<BookItem> sItems = new ArrayList<BookItem>();
        FileItem sNewCurrent = null;
        FileItem sParent = null;
        String sParentPath = "";

        // 선택된 것만 삭제
        for (BookItem sItem : adapter.items) {
            if (sItem.isChecked()) {
                FileItem sFile = sItem.getFile();
                sNewCurrent = sFile;
                sFile.putIntAttribute("IsZip", -1);
                Log.i("storagebox.Book", "FileContent IsZip : " + sFile.getIntAttribute("IsZip"));
                sFile.delete();
                sParentPath = sFile.getFile().getParent();
                sParent = repository.getParentItem(sFile);
            }
            else {
                sItems.add(sItem);
            }
        }

        if(hasChildFiles(sParentPath) == false && sParent.getParentRelativePath().compareTo("/Wedisk") != 0)
        {
            sParent.delete();
        }

        adapter.items = sItems;

        // 선택 상태 해제
        resetSelection();

        // UI반영
        loadList(sNewCurrent);
    }
    // 백업--------------------------------------------------------------------------------------------------------------------------------------
    private void startBackup()
    {
        // Backup is refused while the app's download manager queue holds any entry, so a copy
        // never runs alongside downloads.
        if(WeStoreApp.mDownloadBinder != null && WeStoreApp.mDownloadBinder.getDownloadManager().getDownloadQueue().size() != 0){
            Toast.makeText(activity, "파일 다운로드 중에는 백업 기능을 이용 하실 수 없습니다", Toast.LENGTH_SHORT).show();
            return;
        }

        // 선택 체크
        boolean sNoSelected = true;

        // A backup needs at least one checked row. Otherwise a toast asks for a selection and
        // nothing else happens.
        for (BookItem sItem : adapter.items) {
            if (sItem.isChecked()) {
                sNoSelected = false;
                break;
            }
        }

        if (sNoSelected) {
            Toast.makeText(activity, "백업할 컨텐츠들을 선택해 주십시요.", Toast.LENGTH_SHORT).show();

            return;
        }

        // 선택된 컨텐츠 백업 여부를 확인하는 창을 띄운다
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("선택한 컨텐츠를 백업 하시겠습니까?");
        // Confirming only opens the folder picker; the copy starts later in onActivityResult, once
        // a folder comes back.
        builder.setPositiveButton("확인",  (dialogInterface, which) -> openDocumentTree(dialogInterface, which));
        builder.setNegativeButton("취소", null);

        builder.create().show();
    }

    /**
     * Reloads the list around currentFile, or loads the category when currentFile is null. Any
     * exception from building the task is swallowed.
     */
    private void reloadCurrent() {
        try {
            loadList(currentFile);
        } catch(Exception e) {

        }
    }

    /**
     * Loads the top-level book category. It is kept as a field so the same runnable can be posted
     * from several places.
     */
    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            listTask = new ListLoadTask(rootView.getContext(), "book");
            listTask.executeOnExecutor(executor);
        }
    };

    /**
     * Leaves select mode, starts a list task on the pool and notifies the host's handler if one
     * was set. For an item, the recursive form of the task is used, which asks the repository for
     * that item's parent contents.
     */
    private void loadList(FileItem pCurrent) {
        try {
            selectMode = false;

            // 리스트 뷰 채우기
            if (pCurrent == null) {
                listTask = new ListLoadTask(rootView.getContext(), "book");
            } else {
                listTask = new ListLoadTask(rootView.getContext(), pCurrent, true);
            }
            listTask.executeOnExecutor(executor);

            // Message 0 is sent as soon as the load starts, not when it finishes.
            if (refreshHandler != null) {
                refreshHandler.sendEmptyMessage(0);
            }
        } catch(Exception e) {

        }
    }

    /**
     * Registered with the host activity in onCreateView. It cancels any list task still running,
     * so a late result cannot overwrite the fresh one, then reloads around currentFile.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (listTask != null) {
                    listTask.cancel(true);
                }
                reloadCurrent();
            } catch (Exception e) {

            }
        }
    };

    // 삭제-----------------------------------------------------------------------------------------------
    private void confirmDelete() // 파일삭제시 다시 확인버튼
    {
        // Shows the delete confirmation only when at least one row is checked; with none checked
        // it returns without a word.
        boolean sNoSelected = true;

        for (BookItem sItem : adapter.items) {
            if (sItem.isChecked()) {
                sNoSelected = false;
                break;
            }
        }

        if (sNoSelected) {
            return;
        }

        // 확인창을 띄운다.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("선택한 컨텐츠를 삭제 하시겠습니까?");
        // Confirming deletes the checked rows through deleteSelectedFiles, which also resets the
        // selection and reloads.
        builder.setPositiveButton("확인", (dialogInterface, which) -> deleteSelectedFiles(dialogInterface, which));
        builder.setNegativeButton("취소", null);

        builder.create().show();
    }

    /**
     * Called from CopyFileTask.onPostExecute after a backup that neither failed nor was cancelled.
     * It offers to delete the originals that were just copied, using the rows that are still
     * checked.
     */
    private void confirmDeleteCopied() {
        boolean sNoSelected = true;

        for (BookItem sItem : adapter.items) {
            if (sItem.isChecked()) {
                sNoSelected = false;
                break;
            }
        }

        if (sNoSelected) {
            return;
        }

        // 확인창을 띄운다.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("복사가 완료된 컨텐츠를 [보관함]에서 삭제 하시겠습니까?");
        builder.setPositiveButton("확인", (dialogInterface, which) -> deleteCopiedFiles(dialogInterface, which));
        builder.setNegativeButton("취소", null);

        builder.create().show();
    }

    /**
     * Rename works on a single item. With more than one checked row a toast refuses; otherwise the
     * first checked row, if any, opens the rename dialog.
     */
    private void renameSelected() {
        if (selectedCount > 1) {
            Toast.makeText(activity, "한개의 선택만 가능합니다.", Toast.LENGTH_SHORT).show();
        } else {
            // getSelectedItem returns the first checked row or null, so with nothing checked no
            // dialog appears.
            BookItem sItem = adapter.getSelectedItem();
            if (sItem != null) {
                FileItem sFile = sItem.getFile();
                if (sFile != null) {
                    RenameDialog renameDialog = new RenameDialog(rootView.getContext(), sFile);
                    renameDialog.show();
                }
            }
        }
    }



    // Option Menu----------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 10 counts the checked rows and asks before deleting them through
        // deleteSelectedItems; item 11 finishes the activity. Returning false leaves the selection
        // unconsumed.
        int sID = item.getItemId();
        switch (sID) {
            case 10:
                try {
                    int sCount = 0;

                    for (int sIndex = 0; sIndex < adapter.items.size(); sIndex++) {
                        if (adapter.items.get(sIndex).isChecked()) sCount++;
                    }

                    if (sCount > 0) {
                        AlertDialog.Builder sBuilder = new AlertDialog.Builder(activity);
                        sBuilder.setTitle("선택한 컨텐츠를 삭제 하시겠습니까?");
                        sBuilder.setPositiveButton("확인", (dialogInterface, which) -> deleteSelectedItems(dialogInterface, which));
                        sBuilder.setNegativeButton("취소", null);

                        sBuilder.create().show();
                    }
                } catch (Exception e) {

                }
                break;
            case 11:
                activity.finish();
                break;
        }
        return false;
    }

    // 생명 주기--------------------------------------------------------------------------------
    @Override
    public void onPause() {
        // The receiver is registered in onResume and removed here, so download broadcasts reload
        // the list only while the fragment is resumed.
        super.onPause();
        Log.i("storagebox.Book", "onPause");

        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("storagebox.Book", "onResume");

        // Redraws the rows on return, so thumbnails or states loaded while the screen was away
        // show up.
        adapter.notifyDataSetChanged();

        if (downloadReceiver != null) {
            activity.registerReceiver(downloadReceiver, downloadFilter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // 데이터가 없는 상태에서 로딩을 시도한다

        if (adapter.getCount() == 0)  {
            // A list task that is still running will fill the list, so a second initial load is
            // not started.
            if(listTask != null) return;

            getActivity().runOnUiThread(this::startInitialLoad);
        }
    }
    //---------------------------------------------------------------------------------------

    public void handleBackPress() {
        // Back press has three levels. During a backup it offers to stop the copy; in select mode
        // it clears the selection; otherwise it moves up a folder or, at the top, runs the
        // press-twice-to-exit sequence.
        if(copying) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("진행중인 파일백업을 멈추시겠습니까?");
            builder.setPositiveButton("예", (dialogInterface, which) -> cancelCopy(dialogInterface, which));
            builder.setNegativeButton("아니요", null);

            AlertDialog dlg = builder.create();
            dlg.show();
        }
        else if (selectMode) // 선택 모드인 경우
        {
            // The count is saved here because resetSelection sets it to zero.
            int sSelected = selectedCount;

            resetSelection();

            // With rows checked, the first back press only clears them and stays in select mode. A
            // second press, with nothing checked, sends message 0 to the host handler.
            if (sSelected > 0) {
                selectMode = true;
            }
            else
            {
                refreshHandler.sendEmptyMessage(0);
            }
        }
        else
        {
            if(currentFile != null)
            {
                // An item that sits directly in the category becomes null, meaning the top level;
                // deeper items step up to their parent.
                if(repository.isInCategory(currentFile)) { // 최상단 폴더 일경우
                    currentFile = null;
                }
                else
                {
                    currentFile = repository.getParentItem(currentFile);
                }
            }

            // 최상단 폴더 일경우
            if(currentFile == null)
            {
                // Second press inside the window: the hint is hidden, and message 2 leads to
                // goToMain after 100 ms.
                if (exitPending) {
                    statusToast.cancel();
                    Message sMsg = Message.obtain(messageHandler, 2);
                    messageHandler.sendMessageDelayed(sMsg, 100);
                } else {
                    statusToast.setText(R.string.backkey_exitmsg);
                    statusToast.show();
                    exitPending = true;

                    // First press: the hint is shown and message 0 clears exitPending after 3000
                    // ms, so the second press must come within three seconds.
                    Message sMsg = Message.obtain(messageHandler, 0);
                    messageHandler.sendMessageDelayed(sMsg, 3000);
                }

                // This pause blocks the UI thread for 100 ms.
                SystemClock.sleep(100);
            }
            else
            {
                // Below the top level, the list is reloaded around the new parent.
                reloadCurrent();
            }
        }
    }// 백버튼 Control


    /**
     * With a network, it either returns the result to the caller (when returnToSite is set) or
     * starts MainActivity and finishes this screen. Offline, a dialog offers a retry, which calls
     * goToMain again, or quitting the app.
     */
    public void goToMain() {
        if (NetworkUtil.isNetworkAvailable(activity)) {
            // 사이트 화면에서 넘어온 경우는 인텐트 처리
            if (returnToSite) {
                setResultAndFinish();
                return;
            }

            //새창 띄우기
            Intent sIntent = new Intent(activity, MainActivity.class);
            startActivity(sIntent);
            //창 종료하기. 이때 finish()함수는 자기 자신을 종료하는 소스
            activity.finish();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("네트워크가 접속되지 않았습니다. \n보관함을 종료하시겠습니까?");
            builder.setPositiveButton("새로고침", (dialogInterface, which) -> onNetworkRetry(dialogInterface, which));
            builder.setNegativeButton("종료", (dialogInterface, which) -> exitApp(dialogInterface, which));
            try {
                builder.create().show();
            } catch (Exception e) {

            }
        }
    }

    // 선택 리셋용----------------------------------------------------------------------
    @SuppressLint("DefaultLocale")
    public void resetSelection() {
        // Clears the flags and the visible count, then unchecks every row. The adapter check lets
        // this run before onCreateView has built the adapter.
        selectMode = false;
        selectedCount = 0;

        // 선택개수 표시
        if (selectCountView != null) {
            selectCountView.setText(String.format("%d개 선택", selectedCount));
        }

        if (adapter != null) {
            adapter.deselectAll();
            adapter.notifyDataSetInvalidated();
        }
    }


    // 새폴더 생성----------------------------------------------
    public DocumentFile createDirectory(String pDirectoryPath, DocumentFile pickedDir) {
        // Creates a child directory under the picked tree and returns it, or null when the
        // provider cannot create it; copyFolderRecursive treats null as a failure.
        return pickedDir.createDirectory(pDirectoryPath);
    }
    //----------------------------------------------------------

    // 헤더 세팅----------------------------------------------------------------------------------
    @SuppressLint("InflateParams")
    public void enterSelectMode(FrameLayout pHeaderFrame, FrameLayout pSubHeaderFrame, FrameLayout pMenuFrame, Handler pUpdateHandler, FileItem pCurrent) {
        // Called by the host with its header, sub-header and menu frames, and does nothing until
        // the activity is known. It replaces whatever the frames held with freshly inflated views.
        // It binds the back, rename, delete, backup, menu and select-all actions to those views.
        if (activity == null) return;

        selectMode = true;
        allSelected = false;
        selectedCount = 0;

        // Kept so that later reloads and back presses can notify the host.
        refreshHandler = pUpdateHandler;

        // 상단 레이아웃 로드
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.book_shelf_top_frame_layout, null);
        selectCountView = view.findViewById(R.id.itemText);

        titleLayout = view.findViewById(R.id.titleLayout);
        titleLayout.setOnClickListener(this::onTitleClick); // 뒤로

        ImageView sImageView = view.findViewById(R.id.renameImageView);
        sImageView.setOnClickListener(this::onRenameClick); // 이름바꾸기

        sImageView = view.findViewById(R.id.removeImageView);
        sImageView.setOnClickListener(this::onRemoveClick); // 삭제

        // 백업
        fileMoveButton = view.findViewById(R.id.filemoveImageView);
        fileMoveButton.setOnClickListener(this::onFileMoveClick);

        sImageView = view.findViewById(R.id.menuImageView);
        sImageView.setOnClickListener(this::onMenuClick); // 메뉴

        pHeaderFrame.removeAllViews();
        pHeaderFrame.addView(view);

        view = inflater.inflate(R.layout.book_shelf_sub_frame_layout, null);

        allSelectLayout = view.findViewById(R.id.allSelectLayout);
        allSelectLayout.setOnClickListener(this::onSelectAllClick); // 전체선택

        pSubHeaderFrame.removeAllViews();
        pSubHeaderFrame.addView(view);

        // menuLayout becomes the host's frame, so showMenu and item clicks show and hide that
        // frame.
        menuLayout = pMenuFrame;

        // A null folder (InventoryActivity has none to hand) keeps the folder the page shows.
        if (pCurrent != null)
            currentFile = pCurrent;
    }//------------------------------------------------------------------------------

    // 파일복사-----------------------------------------------------------------------------------------
    public void copyFolderRecursive(File pSrcFolder, File pDstFolder, DocumentFile pDstDir) {
        // Copies the children of pSrcFolder into pDstDir and creates matching subdirectories.
        // pDstFolder is a File path built from the picker's URI and is used only for logging and
        // the existence check. When listFiles returns null, pSrcFolder is treated as a single file
        // and copied directly.
        File[] sFiles = pSrcFolder.listFiles();
        if (sFiles != null) {
            for (File sFile : sFiles) {
                // Checked before every entry, so a cancel stops the walk at the next file or
                // folder; copyFileToUri also checks it between chunks.
                if (copyTask.isCancelled()) {
                    return;
                }

                String sDstFullPath = pDstFolder.getAbsolutePath() + File.separator + sFile.getName();
                File sDstFile = new File(sDstFullPath);

                Log.d("storagebox.Book", "fileCopy] Move Start : " + sFile.getAbsolutePath() + " -> " + sDstFile.getAbsolutePath());

                if (sFile.isDirectory()) {
                    DocumentFile sSubDir;
                    // When a File already exists at the built path, the existing subdirectory is
                    // looked up by name in the tree; otherwise a new one is created.
                    if (!sDstFile.exists())
                    {
                        if ((sSubDir = createDirectory(sFile.getName(), pDstDir)) == null) {
                            Log.d("storagebox.Book", "fileCopy] Temp Folder mkdir fail : " + sDstFile.getAbsolutePath());
                            copyFailed = true;
                            // A directory that cannot be created marks the whole backup as failed
                            // and skips that subtree, while the other entries still copy.
                            continue;
                        }
                        else
                        {
                            Log.d("storagebox.Book", "fileCopy] Temp Folder mkdir success : " + sDstFile.getAbsolutePath());
                        }
                    }
                    else
                    {
                        Log.d("storagebox.Book", "fileCopy] Temp Folder already exist : " + sDstFile.getAbsolutePath());
                        sSubDir = pDstDir.findFile(sFile.getName());
                    }

                    copyFolderRecursive(sFile, sDstFile, sSubDir);
                } else {
                    Log.d("storagebox.Book", "fileCopy] Move Try : " + sFile.getAbsolutePath() + " -> " + sDstFile.getAbsolutePath());

                    {
                        copyFileToUri(pDstDir, sFile);
                    }
                }
            }
        } else {
            // Lets a checked item that is a plain file be passed straight in from CopyFileTask.
            copyFileToUri(pDstDir, pSrcFolder);
        }
    }
    //-------------------------------------------------------------------------------------

    // 결과 되돌리기------------------------------------------------
    public void setResultAndFinish() {
        try {
            // Cleared first, so a later return to this screen does not send the result again.
            returnToSite=false;

            Bundle bundle = new Bundle();
            bundle.putString("RETURN", "GO_BOOK_SITE");

            Intent intent = new Intent();
            intent.putExtras(bundle);

            // RESULT_OK with the RETURN extra goes back to the activity that started this screen,
            // and then that screen finishes.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } catch(Exception e) {

        }
    }
    //---------------------------------------------------------------

    @SuppressLint("WrongConstant")
    @Override
    public void onActivityResult(int pRequestCode, int pResultCode, Intent pResultData) // retrun 처리하기
    {
        super.onActivityResult(pRequestCode, pResultCode, pResultData);

        // Only the folder-picker request is handled; a cancelled picker does nothing.
        if (pResultCode == Activity.RESULT_OK && pRequestCode == 100) {
            Uri sUri = pResultData.getData();
            Log.i("storagebox.Book", "onActivityResult OK : " + sUri.getPath());

            ContentResolver resolver = getActivity().getContentResolver();

            // Only the read and write grants the picker gave are kept. Taking them as persistable
            // keeps access to that folder after the app restarts.
            final int takeFlags = pResultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            resolver.takePersistableUriPermission(pResultData.getData(), takeFlags);

            // The copy task reads the checked rows when it runs, so the rows must stay checked
            // until it finishes.
            copyTask = new CopyFileTask();
            copyTask.execute(sUri);
        }
    }

    @Override
    public void onAttach(Context pContext)
    {
        super.onAttach(pContext);

        // The activity is stored here and again in onCreateView; the methods that show dialogs or
        // toasts rely on it.
        if (pContext instanceof Activity)
        {
            activity =(Activity)pContext;
        }
    }

    /**
     * Clicks are wired with method references, so this interface method has nothing to do.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Backs up the checked rows into the folder the user picked. doInBackground walks each checked
     * item with copyFolderRecursive. onPreExecute and onPostExecute lock and unlock the header and
     * show and hide the progress views. The running copy reports per-file progress through
     * ProgressHandler.
     */
    class CopyFileTask extends AsyncTask<Uri, String[], File> {

        @Override
        protected File doInBackground(Uri... params) {
            // Built from the URI path; it serves only as the base for the paths that
            // copyFolderRecursive logs and checks.
            File sDstFolder = new File(params[0].getPath());

            for (BookItem sItem : adapter.items) {
                if (sItem.isChecked()) {
                    Log.i("storagebox.Book", "checked item : " + sItem.getFile().getFileName());
                    // Each item publishes its name with a progress of 0 before its bytes are
                    // copied.
                    publishProgress(new String[][]{{sItem.getFile().getFileName(), "0"}});
                    // The tree URI becomes a DocumentFile, and all the actual writes go through
                    // it.
                    copyFolderRecursive(sItem.getFile().getFile(), sDstFolder, DocumentFile.fromTreeUri(getContext(), params[0]));
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Back and select-all are disabled so that the selection the copy reads cannot change
            // mid-copy.
            titleLayout.setEnabled(false);
            allSelectLayout.setEnabled(false);
            copyDone = false;
            copying = true;
            copyFailed = false;
            waitLayout.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            waitLinearLayout.setBackgroundResource(R.drawable.layout_border_all);

            Log.i("storagebox.Book", "CopyFile Start");
        }

        @Override
        protected void onProgressUpdate(String[]... progress) {
            // progress[0] is the {name, percent} pair published in doInBackground.
            String sFileName = progress[0][0];
            int sProgress = Integer.parseInt(progress[0][1]);

            // Long names are cut: a 30-character name becomes its first 24 characters plus three
            // dots.
            if(sFileName.length() > 25)
                sFileName = sFileName.substring(0, 24) + "...";

            progressText.setText("파일 복사중입니다\n" + sFileName);
            progressBar.setProgress(sProgress);
        }

        @Override
        protected void onPostExecute(File result) {
            // Undoes everything onPreExecute set up; cancelCopy also calls this directly.
            titleLayout.setEnabled(true);
            allSelectLayout.setEnabled(true);
            copyDone = true;
            copying = false;
            waitLayout.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setText("");
            waitLinearLayout.setBackground(null);

            // 복사에 실패했으면 원본 삭제를 묻지 않는다.
            if(copyFailed)
                new AlertDialog.Builder(activity).setTitle("파일 복사에 실패했습니다.").setPositiveButton("확인", null).create().show();
            else if(copyTask.isCancelled() == false)
                confirmDeleteCopied();

            Log.i("storagebox.Book", "CopyFile End");
        }
    }

    /**
     * Adapter over BookItem rows. Its select helpers update the fragment's selectedCount, and its
     * getView starts thumbnail loading for rows not yet loaded.
     */
    public class BookListAdapter extends BaseAdapter {
        public ArrayList<BookItem> items;
        private Context context = null;

        /**
         * One fade-in shared by every row; it lasts three seconds and slows toward the end, and
         * each thumbnail plays it once.
         */
        private Animation fadeIn = new AlphaAnimation(0f, 1f);
        {
            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setDuration(3000);
        }

        public BookListAdapter(Context pContext, ArrayList<BookItem> pItems) {
            context = pContext;
            items = pItems;
        }

        /**
         * Rows without a file, such as the parent row, are skipped, so the count covers only real
         * items.
         */
        public void selectAll() {
            selectedCount = 0;
            for (BookItem sItem : items) {
                if (sItem.getFile() != null) {
                    sItem.checked = true;
                    selectedCount++;
                }
            }
        }

        public void deselectAll() {
            selectedCount = 0;
            for (BookItem sItem : items) {
                sItem.checked = false;
            }
        }

        public BookItem getSelectedItem() {
            BookItem sResult = null;

            for (BookItem sItem : items) {
                if (sItem.checked) {
                    sResult = sItem;
                    break;
                }
            }

            return sResult;
        }

        @Override
        public BookItem getItem(int pIndex) {
            return items.get(pIndex);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int pIndex) {
            return 0;
        }

        /**
         * Builds or reuses a row and fills its icon, colours and texts from the BookItem. Folders
         * get a folder icon, with an SD variant when external, and the parent row gets the up
         * icon. Unloaded files are queued and given a placeholder; loaded files get a thumbnail, a
         * locked icon, a PDF icon or a missing icon. Any exception leaves the row as it is.
         */
        @Override
        public View getView(int pIndex, View pConvertView, ViewGroup pParent) {
            View sListView = pConvertView;
            try {
                LayoutInflater sInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (sListView == null) {
                    sListView = sInflater.inflate(R.layout.image_view_content_listview_row, pParent, false);
                }

                TextView titleTextView = sListView.findViewById(R.id.image_view_content_listview_row_label);
                TextView downloadDateTextView = sListView.findViewById(R.id.image_view_content_listview_row_download_date);
                TextView pageInfoTextView = sListView.findViewById(R.id.image_view_content_listview_row_pageinfo);
                TextView storageTextView = sListView.findViewById(R.id.textView_content_listview_row_storage_state);

                ImageView contentStateImageView = sListView.findViewById(R.id.image_view_content_listview_row_imageview_contentstate);
                BookItem sItem = items.get(pIndex);

                // A recycled row may still carry a running fade from an earlier item, so any
                // animation is cleared first.
                contentStateImageView.setAnimation(null);

                if (sItem.isDirectory) {
                    if (sItem.isExternal) {
                        contentStateImageView.setImageResource(R.drawable.icon_folder_y_sd);
                    } else {
                        contentStateImageView.setImageResource(R.drawable.icon_folder_y);
                    }
                } else {
                    if (sItem.getFile() == null) {
                        contentStateImageView.setImageResource(R.drawable.icon_folder_up);
                    } else {
                        if (sItem.loaded == false) {
                            // Unloaded rows are queued every time they are drawn; ThumbnailTask
                            // skips rows that are already loaded when it reaches them.
                            if (thumbnailTask != null) {
                                thumbnailTask.enqueue(sItem);
                            }

                            contentStateImageView.setImageResource(R.drawable.icon_book_blank);
                            if(sItem.isPdf == false)
                            {
                                if (sItem.thumbnail != null) {
                                    contentStateImageView.setImageBitmap(sItem.thumbnail);
                                }
                                else
                                {
                                    // For a non-PDF without a thumbnail, one is loaded on the UI
                                    // thread right away, in addition to the background loadInfo.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try
                                            {
                                                sItem.reloadThumbnail();

                                                if(sItem.thumbnail != null && contentStateImageView != null)
                                                    contentStateImageView.setImageBitmap(sItem.thumbnail);
                                            }
                                            catch(Exception e)
                                            {

                                            }
                                        }
                                    });
                                }
                            }
                            else {
                                contentStateImageView.setImageResource(R.drawable.icon_book_pdf);
                            }
                        } else {
                            // isBook and isLocked come from checkIsZip and checkHasZip in
                            // loadInfo, and a locked book shows a folder icon instead of its
                            // cover.
                            if (sItem.isBook) {
                                if (sItem.isLocked) {
                                    contentStateImageView.setImageResource(R.drawable.icon_folder_b);
                                } else {
                                    if (sItem.thumbnail == null) {
                                        contentStateImageView.setImageResource(R.drawable.icon_book_blank);
                                    } else {
                                        contentStateImageView.setImageBitmap(sItem.thumbnail);

                                        // animated is kept on the item, so scrolling back to a row
                                        // does not replay the fade.
                                        if (sItem.animated == false) {
                                            contentStateImageView.startAnimation(fadeIn);
                                            sItem.animated = true;
                                        }
                                    }
                                }
                            } else {
                                if(sItem.isPdf == false) {
                                    contentStateImageView.setImageResource(R.drawable.icon_book_missing);
                                }
                                else {
                                    contentStateImageView.setImageResource(R.drawable.icon_book_pdf);
                                }
                            }
                        }
                    }

                }

                // 체크 상태 반영
                if (sItem.isChecked() == false) {
                    // Both branches set the colours because rows are recycled; checked rows get
                    // the selection colour with white text.
                    titleTextView.setTextColor(Color.BLACK);
                    sListView.setBackgroundColor(Color.WHITE);
                } else {
                    titleTextView.setTextColor(Color.WHITE);
                    sListView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_select_bg));
                }

                titleTextView.setText(sItem.getName());

                // 스토리지 구분
                if (sItem.getFile() != null) {
                    // The storage label appears only for real items; the parent row hides it.
                    storageTextView.setVisibility(View.VISIBLE);
                    storageTextView.setText(sItem.isExternal ? getString(R.string.storage_external) : getString(R.string.storage_local));
                } else {
                    storageTextView.setVisibility(View.GONE);
                }

                // Folders, locked books and the parent row show no date.
                if ((sItem.isDirectory == true) || (sItem.isLocked) || (sItem.getFile() == null)) {
                    downloadDateTextView.setText("");
                } else {
                    downloadDateTextView.setText(String.format("구매일자 : %s", sItem.getDescription()));

                    String sPageInfoString = sItem.getPageInfoText();
                    if (sPageInfoString.length() > 0) {
                        pageInfoTextView.setVisibility(View.VISIBLE);
                        pageInfoTextView.setText(String.format("페이지 수 : %s", sPageInfoString));
                        // Returning here keeps the page count visible. Every other path falls
                        // through to hide it, which also clears it from a recycled row.
                        return sListView;
                    }
                }
                pageInfoTextView.setVisibility(View.GONE);
            } catch(Exception e) {

            }

            return sListView;
        }
    }

    /**
     * One list row; a null FileItem means the parent ("..") row. Flags start false, and most of
     * them are filled by loadInfo on the thumbnail thread and read by getView on the UI thread.
     */
    static public class BookItem {
        private FileItem file;
        private Bitmap thumbnail;

        private String name;
        private String description = "";
        private String pageInfo = "";
        private boolean checked = false;
        private boolean isDirectory = false;
        private boolean isBook = false;
        private boolean isLocked = false;
        /**
         * True once loadInfo finishes without throwing; until then getView keeps queuing the row.
         */
        private boolean loaded = false;
        private boolean isPdf = false;
        private boolean animated = false;
        /**
         * Set when the file's absolute path does not start with the app's internal storage path.
         */
        private boolean isExternal = false;

        /**
         * Sets only the cheap fields; isBook, isLocked, the counts and the thumbnail wait for
         * loadInfo. Errors are swallowed and leave the defaults.
         */
        public BookItem(FileItem pFile) {
            try {
                file = pFile;

                if (file != null) {
                    String sInternalStorage = WeStoreApp.internalPath;

                    Log.d("BookshelfActivity", "internal storege : " + sInternalStorage);
                    isDirectory = file.getFile().isDirectory();
                    isExternal = ! file.getFile().getAbsolutePath().startsWith(sInternalStorage);
                    name = file.getTitle();

                    // For example, "comic.pdf" sets isPdf but "comic.PDF" does not, because the
                    // check is case-sensitive.
                    if (file.getFileName().endsWith(".pdf")) {
                        isPdf = true;
                    }
                } else {
                    name = "..";
                }
            } catch (Exception e) {

            }
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * Fills the details from the file's stored attributes and builds the thumbnail; it runs on
         * the thumbnail thread.
         */
        @SuppressLint("DefaultLocale")
        public void loadInfo() {
            try {
                if (file != null) {
                    isDirectory = file.getFile().isDirectory();
                    isBook = file.checkIsZip();
                    isLocked = file.checkHasZip();

                    // read_number is a 0-based position shown 1-based: a stored 4 shows as 5, and
                    // a negative value shows as 0. A negative total_count shows as 0, so position
                    // 4 of 120 gives "5 / 120".
                    int sReadPosition = file.getIntAttribute("read_number");
                    int sContentsCount = file.getIntAttribute("total_count");
                    if(sReadPosition < 0) sReadPosition = 0;
                    else sReadPosition++;

                    if (sContentsCount < 0)
                        pageInfo = String.format("%d / %d", sReadPosition, 0);
                    else
                        pageInfo = String.format("%d / %d", sReadPosition, sContentsCount);

                    // With no stored description, the file's last-modified time is formatted and
                    // saved as the description, so later loads reuse it.
                    description = file.getStringAttribute("description");
                    if(description.length() == 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                        Date modifiedDate = new Date(file.getFile().lastModified());
                        file.putStringAttribute("description", dateFormat.format(modifiedDate));
                        description = file.getStringAttribute("description");
                    }

                    if (pageInfo.length() == 0) {
                        pageInfo = file.getStringAttribute("page_info");
                    }

                    // 썸네일 생성시킴.
                    thumbnail = file.loadZipThumbnail();
                }
                // Set after all the steps, also for the parent row. If any step throws, this stays
                // false and the row is queued again the next time it is drawn.
                loaded = true;
            } catch (Exception e) {

            }
        }

        /**
         * Rebuilds only the thumbnail. getView calls it when a non-PDF row has none, and errors
         * leave the old value.
         */
        public void reloadThumbnail() {
            try {
                // 썸네일 생성시킴.
                thumbnail = file.loadZipThumbnail();
            } catch (Exception e) {

            }
        }

        /**
         * Same fallback as loadInfo, so the date shows even if getView runs before the background
         * load.
         */
        public String getDescription() {
            try {
                if(description.length() == 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                    Date modifiedDate = new Date(file.getFile().lastModified());
                    file.putStringAttribute("description", dateFormat.format(modifiedDate));
                    description = file.getStringAttribute("description");
                }
            } catch (Exception e) {

            }

            return description;
        }

        public FileItem getFile() {
            return file;
        }

        /**
         * Recomputed from the stored attributes on every call. A total of 0 or less gives an empty
         * string, which getView treats as no page info. Otherwise it is the 1-based read position
         * over the total; read_number -1 with total 50 gives "0 / 50".
         */
        @SuppressLint("DefaultLocale")
        public String getPageInfoText() {
            int sReadPosition = file.getIntAttribute("read_number");
            int sContentsCount = file.getIntAttribute("total_count");

            if (sContentsCount <= 0)
                pageInfo = "";
            else if (sContentsCount < 0)
                pageInfo = String.format("%d / %d", (sReadPosition < 0) ? 0 : (sReadPosition + 1), 0);
            else
                pageInfo = String.format("%d / %d", (sReadPosition < 0) ? 0 : (sReadPosition + 1), sContentsCount);

            return pageInfo;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Borderless help dialog; its button asks messageHandler to return the result and finish.
     */
    public class EmptyHelpDialog extends Dialog {
    // 데이터가 없을때 나오는 도움말 창

        Button helpButton = null;

        public EmptyHelpDialog(Context context) {
            super(context);
        }

        private void onHelpClick(View v) {
            // Message 4 is sent after 100 ms and the dialog closes right away, so
            // setResultAndFinish runs after the dialog is gone.
            if(v.getId() == R.id.button_emptyhelp_book_page) {
                // 결과를 돌려주고 종료
                messageHandler.sendEmptyMessageDelayed(4, 100);
                dismiss();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The title feature must be requested before setContentView. The transparent
            // background lets the layout's own shape show.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            setContentView(R.layout.image_view_content_listview_emptyhelp);

            helpButton = findViewById(R.id.button_emptyhelp_book_page);
            helpButton.setOnClickListener(this::onHelpClick);

            // Copies the window's attributes and changes only the width and height, so the window
            // wraps its content.
            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
            lpWindow.copyFrom(getWindow().getAttributes());
            lpWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(lpWindow);
        }
    }

    /**
     * Rename dialog for one FileItem; pressing Done on the keyboard applies the new name.
     */
    public class RenameDialog extends Dialog {
    // 이름바꾸기 페이지

        EditText filenameEditText = null;

        FileItem file;

        public RenameDialog(Context context, FileItem pFile) {
            super(context);

            file = pFile;
        }

        /**
         * The typed name keeps the file's extension. For "vol1.zip" and the input "vol 2!",
         * punctuation is removed to give "vol 2", then ".zip" is added, and the file becomes "vol
         * 2.zip". Folders and names without a dot get no extension.
         */
        private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String sNewName = filenameEditText.getText().toString();
                Log.d("file_rename_test", "original name : " + file.getFileName() + " / rename : " + sNewName);

                int sIndex = file.getFileName().lastIndexOf(".");
                Log.d("file_rename_test", "index : " + sIndex);
                String sExtension = (file.getFile().isDirectory() || sIndex == -1) ? "" : file.getFileName().substring(sIndex);
                Log.d("file_rename_test", "ext : " + sExtension);

                if (sNewName.length() > 0) {
                    // The punctuation class matches ASCII punctuation only, so characters such as
                    // the dot and the slash cannot reach the new name. A name made only of
                    // punctuation becomes empty, and nothing is renamed.
                    sNewName = sNewName.replaceAll("\\p{Punct}", "");
                    if (sNewName.length() > 0) {
                        sNewName = sNewName + sExtension;
                        file.rename(sNewName);
                        // Reloads around the renamed item with the recursive form of the list
                        // task.
                        loadList(file);
                    }
                }
                // The dialog closes on Done whether or not anything was renamed.
                dismiss();
            }

            // Returning false lets the editor's default Done handling run too.
            return false;
        }

        /**
         * Redraws the list whenever the dialog goes away, including after a cancel.
         */
        private void onRenameDismissed(DialogInterface dialogInterface) {
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                setContentView(R.layout.image_view_content_listview_rename);

                filenameEditText = findViewById(R.id.edittext_contentrename_editvalue);
                // The field starts with the item's title and the cursor at its end.
                filenameEditText.setText(file.getTitle());
                filenameEditText.setSelection(filenameEditText.length());
                filenameEditText.setOnEditorActionListener(this::onEditorAction);

                WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
                lpWindow.copyFrom(getWindow().getAttributes());
                lpWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;
                lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(lpWindow);
                // Asks for the keyboard as soon as the dialog opens.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                // 이름 바꾸기 창이 사라지는 시점을 감지
                setOnDismissListener(this::onRenameDismissed);
            } catch(Exception e) {

            }
        }
    }

    /**
     * Builds the list pool and the download receiver; the receiver is registered only in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 목록 작업 처리용 스레드 세트
        LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(80);
        // 60 core threads, at most 80, and a queue of 80; idle threads above the core count end
        // after 10 seconds.
        executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, taskQueue);

        // 다운로드 브로드캐스트 수신 시 목록을 갱신하는 리시버
        Log.i("storagebox.Book", "RECEIVER : " + downloadReceiver);
        downloadFilter = new IntentFilter();
        downloadFilter.addAction("com.WeStoreQC.download.SEND_BROAD_CAST");

        downloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context pContext, Intent pIntent) {
                String sCategory = pIntent.getStringExtra("CATEGORY");

                Log.i("storagebox.Book", "Broadcast.onReceive : " + sCategory);
                // Only broadcasts whose CATEGORY extra is "book" reload the list; other or missing
                // categories are ignored.
                if (sCategory != null && sCategory.compareTo("book") == 0) {
                    loadList(currentFile);
                }
            }
        };
    }

    /**
     * Lets outside code reload the category list; it does nothing once the fragment has no
     * activity.
     */
    public void reloadOnUi() {
        if(loadRunnable == null)
            return;

        if(getActivity() != null)
            getActivity().runOnUiThread(this::startLoadOnUi);
    }

    /**
     * Builds the views and reads any item passed in the launch intent. It starts the thumbnail
     * loader and installs the adapter and the click listeners. When the file repository is missing
     * it returns null and builds no list.
     */
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pParent, Bundle pSavedInstanceState) {
        Log.i("storagebox.Book", "onCreateView");

        rootView = pInflater.inflate(R.layout.image_view_content_listview, pParent, false);

        InventoryActivity inventoryActivity = (InventoryActivity) (activity = getActivity());

        if (inventoryActivity != null) {
            // The cast needs the host to be an InventoryActivity, and refreshRunnable is handed to
            // it.
            inventoryActivity.setPendingTask(refreshRunnable);
        }

        waitLayout = rootView.findViewById(R.id.waitFrameLayout);
        progressText = rootView.findViewById(R.id.progressText);
        progressBar = rootView.findViewById(R.id.progressBarPercent);
        waitLinearLayout = rootView.findViewById(R.id.waitLinearLayout);
        waitLayout.setVisibility(View.INVISIBLE);

        emptyLayout = rootView.findViewById(R.id.emptyFrameLayout);
        Button moveButton = emptyLayout.findViewById(R.id.moveButton);
        moveButton.setOnClickListener(this::onMoveButtonClick);

        // The shared toast is created with placeholder text; every use sets its own text before
        // showing it.
        statusToast = Toast.makeText(rootView.getContext(), "null", Toast.LENGTH_SHORT);

        // A loader left over from an earlier view is stopped before a new one starts.
        if(thumbnailTask != null)
        {
            thumbnailTask.cancel(true);
        }

        if(pSavedInstanceState == null) {
            // 직전에 선택된 항목을 설정한다.
            Intent sIntent = activity.getIntent();

            FileManager inventory = WeStoreApp.instance.getWedisk();
            Bundle sBundle = sIntent.getExtras();
            if (sBundle != null) {
                // On a fresh start only, the index from the launch intent is turned back into an
                // item by takePendingItem. That item becomes currentFile, and startInitialLoad
                // then lists its children.
                long sIndex = sBundle.getLong("CONTENT_INDEX");
                currentFile = inventory.takePendingItem(sIndex);
            }
        }

        // 취소될 때까지 도는 작업이므로 백업 복사가 쓰는 기본 직렬 실행기 대신 목록 작업 풀에서 돌린다.
        thumbnailTask = new ThumbnailTask();
        thumbnailTask.executeOnExecutor(executor);

        try
        {
            // The repository must exist before the list is built; without it a toast is shown and
            // no view is returned.
            repository = FileManager.getInstance();

            if(repository == null)
            {
                Toast.makeText(rootView.getContext(), "object is error", Toast.LENGTH_LONG).show();

                return null;
            }
        }
        catch(Exception e)
        {

        }

        listView = rootView.findViewById(R.id.listview);

        TextView titleTextView = rootView.findViewById(R.id.image_view_content_listview_title);

        // 어댑터 생성
        adapter = new BookListAdapter(rootView.getContext(), new ArrayList<BookItem>());
        // The adapter starts empty; onStart sees zero rows and starts the first load.
        listView.setAdapter(adapter);

        // 이벤트 설정
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        return rootView;
    }

    /**
     * Stops the thumbnail loop; cancel(true) interrupts its sleep so that it exits quickly.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
        }
    }

    /**
     * Creates a file of the same name in the picked folder and streams the source into it in
     * 1024-byte chunks. PDFs get a PDF MIME type and everything else a zip type. Any failure sets
     * copyFailed and deletes the partial file, and a cancel stops between chunks and deletes it
     * too.
     */
    public void copyFileToUri(DocumentFile pDstFolder, File pSrcFile) {
        InputStream inStream = null;
        OutputStream outStream = null;
        DocumentFile sDstFile = null;

        Log.d("storagebox.Book", "fileCopy] tmpFile Craete : " + pDstFolder.getUri() + "/" + pSrcFile.getName());
        if(pSrcFile.getAbsoluteFile().getName().endsWith(".pdf"))
            sDstFile = pDstFolder.createFile("application/pdf", pSrcFile.getName());
        else
            sDstFile = pDstFolder.createFile("application/zip", pSrcFile.getName());

        // The provider may refuse to create the file, and that counts as a failed backup.
        if(sDstFile == null) {
            Log.d("storagebox.Book", "fileCopy] tmpFile Null!!!");
            copyFailed = true;
            return;
        }

        if (sDstFile.getUri() == null) {
            Log.d("storagebox.Book", "fileCopy] tmpFile Uri Null!!!");
            copyFailed = true;
            return;
        }

        Uri newFileUri = sDstFile.getUri();
        try {
            // "w" opens the new document for writing, while the source is read as a plain file.
            outStream = getActivity().getContentResolver().openOutputStream(newFileUri, "w");
            inStream = new FileInputStream(pSrcFile);

            try {
                byte[] sBuffer = new byte[1024];
                int sReadBytes;
                long sTotalBytes = pSrcFile.length();
                Log.d("progress", "total file size : " + sTotalBytes);

                long sCopiedBytes = 0;

                // The cancel flag is checked before each chunk is written, so a cancel costs at
                // most the current read.
                while ((sReadBytes = inStream.read(sBuffer)) > 0 && copyTask.isCancelled() == false) {

                    outStream.write(sBuffer, 0, sReadBytes);

                    // The percent uses the bytes copied before this chunk. For a 4096-byte file
                    // read in full 1024-byte chunks, the messages are 0, 25, 50 and 75.
                    int sProgress = (int)((sCopiedBytes * 100) / sTotalBytes);

                    Message sMsg = progressHandler.obtainMessage();
                    sMsg.what = 0;
                    sMsg.obj = sProgress;
                    progressHandler.sendMessage(sMsg);

                    sCopiedBytes += sReadBytes;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                copyFailed = true;
                sDstFile.delete();
            } catch (IOException e) {
                e.printStackTrace();
                copyFailed = true;
                sDstFile.delete();
            } finally {
                // close the streams

                outStream.close();
                inStream.close();

                // A cancelled copy leaves no partial file behind.
                if(copyTask.isCancelled() == true)
                    sDstFile.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            copyFailed = true;
            sDstFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
            copyFailed = true;
            sDstFile.delete();
        }
    }

    //리스트 항목 정보와 썸네일을 불러오는 작업
    @SuppressLint("StaticFieldLeak")
    class ThumbnailTask extends AsyncTask<Void, Void, Void> {

        /**
         * Redraw request posted to the UI handler. Removing it before each post collapses a burst
         * of loaded rows into a single redraw.
         */
        private final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                notifyAdapter();
            }
        };

        /**
         * Rows waiting for loadInfo. getView fills the queue on the UI thread and doInBackground
         * drains it, and every access locks on the queue itself.
         */
        private Queue<BookItem> pending;
        private Handler handler;

        /**
         * The Handler takes the looper of the constructing thread; onCreateView builds this task
         * on the UI thread, so redraws run there.
         */
        ThumbnailTask()
        {
            pending = new LinkedList<>();
            handler = new Handler();
        }

        private void notifyAdapter() {
            adapter.notifyDataSetChanged();
        }

        public void enqueue(BookItem pItem) {
            synchronized (pending) {
                pending.add(pItem);
            }
        }

        /**
         * Called when a new list arrives, so that rows of the old list are not loaded.
         */
        public void clearPending() {
            synchronized (pending) {
                pending.clear();
            }
        }

        /**
         * Runs until cancelled. Every 100 ms it copies and empties the queue under the lock, then
         * loads each unloaded row outside the lock, so getView is never blocked while files are
         * read.
         */
        @Override
        protected Void doInBackground(Void... arg) {
            // The first second is idle, which gives the first list time to be drawn and queued.
            SystemClock.sleep(1000);
            Queue<BookItem> currentPending;

            Log.d("IMAGE_CHECK", "doinBackground");

            // 취소될 때까지 큐를 비운다. 나중에 그려진 항목도 불러오기 위해서다.
            while (!isCancelled()) {
                synchronized (pending) {
                    currentPending = new LinkedList<BookItem>(pending);
                    pending.clear();
                }

                for (BookItem sItem : currentPending) {
                    // A row queued twice is loaded only once, since the first load sets loaded.
                    if (sItem.loaded == false) {
                        sItem.loadInfo();

                        // 업데이트 큐 채움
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

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Moves the progress bar to the percent carried in msg.obj, on the looper of the thread that
     * built the fragment.
     */
    class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            int current = (Integer)msg.obj;
            progressBar.setProgress(current);

            super.handleMessage(msg);
        }
    }

    /**
     * Fetches a list on the pool and installs it on the UI thread. The category form lists a
     * category. The folder form lists the folder's children, or, with recursive set, the
     * repository's parent contents for that item. onPostExecute sets currentFile, sorts, adds the
     * parent row below the top level and swaps in the adapter list.
     */
    @SuppressLint("StaticFieldLeak")
    class ListLoadTask extends AsyncTask<Void, Void, Void> {
        private FileItem folder = null;
        private String category = null;
        /**
         * Only the three-argument folder constructor sets this; the other two leave it false.
         */
        private boolean recursive;
        /**
         * Stays non-null when the repository returns an empty list. It becomes null only if
         * building rows throws, which onPostExecute reads as an error.
         */
        private ArrayList<BookItem> result = new ArrayList<BookItem>();

        private Handler handler;

        /**
         * Reschedules itself every 100 ms while handler is set. onPostExecute clears handler, so
         * the cycle stops at its next tick.
         */
        private final Runnable pollRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // 일정 시간 간격으로 다음 메시지를 예약한다.
                    if (handler != null) {
                        handler.removeCallbacks(pollRunnable);
                        handler.postDelayed(pollRunnable, 100);
                    }
                } catch (Exception e) {

                }
            }
        };

        /**
         * Folder form used when a folder is opened; recursive stays false, so the folder's
         * children are listed.
         */
        public ListLoadTask(Context context, FileItem pFolder) {
            folder = pFolder;

            showLoading(context);
        }

        public ListLoadTask(Context context, FileItem pFolder, boolean pRecursive) {
            recursive = pRecursive;
            folder = pFolder;
            showLoading(context);
        }

        public ListLoadTask(Context context, String pCategory) {
            category = pCategory;

            showLoading(context);
        }

        /**
         * Shows the waiting overlay from the UI thread while the task is built; onPostExecute
         * hides it.
         */
        private void showLoading(Context context) {
            try
            {
                // 대기 화면을 표시한다.
                handler = new Handler();
                handler.post(pollRunnable);

                waitLayout.setVisibility(View.VISIBLE);
            }
            catch(Exception e)
            {

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i("storagebox.Book", "UpdateListTask.doInBackground START : " + new Date().toString());

            try {
                if (folder == null) {
                    // The shared files field is written here, from the background thread.
                    files = repository.getContents(category);
                }
                else {
                    if (recursive) {
                        files = repository.getParentContents(folder);
                    } else {
                        files = repository.getChildren(folder);
                    }
                }

                // 목록을 가져오지 못한 경우
                if(files == null) {
                    // A null list resets to the top level, leaves result empty and skips building
                    // rows.
                    currentFile = null;
                    return null;
                }

                try {
                    for (FileItem sFile : files) {
                        BookItem sItem = new BookItem(sFile);
                        result.add(sItem);

                        Log.i("storagebox.Book", "mItemsArrayList book add : " + sItem.file.getFile().getAbsolutePath());
                    }
                }
                catch(Exception e)
                {
                    // A failure on any row discards the whole result, so no partial list is shown.
                    result = null;
                }
            } catch(Exception e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            try
            {
                // Stops the poll cycle started in showLoading.
                handler = null;

                // Rows queued from the old list are dropped before the new one goes in.
                if(thumbnailTask != null)
                {
                    thumbnailTask.clearPending();
                }

                // 목록 생성 중 오류가 난 경우
                if(result == null)
                {
                    return;
                }

                // A category load leaves currentFile as it is.
                if (folder == null && category != null) {
                    if (result.size() > 0) {
                    }
                } else if (result.size() > 0) {
                    // For a folder load, currentFile becomes the first row's item, which back
                    // navigation later uses to find the parent; an empty folder keeps the folder
                    // itself.
                    FileItem sFile = result.get(0).file;

                    currentFile = sFile;
                } else {
                    // 파일목록이 없는 디렉토리가 되었을 경우, 그 디렉토리 위치에서 본다.
                    currentFile = folder;
                }

                // ORDER_OPTION from the saved preferences picks the order: 2 and 3 by size, 4 and
                // 5 by modified date, 1 by name descending, and anything else by name ascending.
                // The stored value must parse as an integer.
                int orderOption = Integer.parseInt(WeStoreApp.instance.getSharedPreferences("NotificationEnv", Context.MODE_PRIVATE).getString("ORDER_OPTION", "0"));

                Log.d("SORT", "orderOption : " + orderOption);
                Comparator<BookItem> comparator;

                // With option 2, a row of 10 bytes comes before one of 20, because compare returns
                // -1; option 3 flips the sign and puts the larger first.
                if (orderOption == 2 || orderOption == 3) {
                    Log.d("SORT", "order by : data size");
                    comparator = new Comparator<BookItem>() {
                        @Override
                        public int compare(BookItem o1, BookItem o2) {
                            File sFile1 = o1.getFile().getFile();
                            File sFile2 = o2.getFile().getFile();

                            long sSize1 = sFile1.length();
                            long sSize2 = sFile2.length();

                            // For a directory, the sizes of its direct children are added to its
                            // own length, and nested folders are not walked. If listing fails, the
                            // size falls back to the entry's own length.
                            try {
                                if (sFile1.isDirectory() == true) // 폴더의 크기를 포함한 계산을 위함
                                {
                                    File[] temp = sFile1.listFiles();
                                    for (File  i : temp) {
                                        sSize1 += i.length();
                                    }
                                }
                            } catch(Exception e) {
                                sSize1 = sFile1.length();
                            }

                            try {
                                if (sFile2.isDirectory() == true) // 폴더의 크기를 포함한 계산을 위함
                                {
                                    File[] temp = sFile2.listFiles();
                                    for (File  i : temp) {
                                        sSize2 += i.length();
                                    }
                                }
                            } catch(Exception e) {
                                sSize2 = sFile2.length();
                            }

                            Log.d("SORT", "compare start: " + sFile1.getName() + " / " + sFile2.getName());
                            Log.d("SORT", "compare start: " + sSize1 + " / " + sSize2);

                            if (sSize1 > sSize2) {
                                Log.d("SORT", "compare start: 1");
                                return orderOption == 2 ? 1 : -1;
                            }
                            else if (sSize1 == sSize2) {
                                Log.d("SORT", "compare start: 0");
                                return 0;
                            }
                            else {
                                Log.d("SORT", "compare start: -1");
                                return orderOption == 2 ? -1 : 1;
                            }
                        }
                    };
                }
                else if (orderOption == 4 || orderOption == 5) {
                    Log.d("SORT", "order by : date");
                    comparator = new Comparator<BookItem>() {
                        @Override
                        public int compare(BookItem o1, BookItem o2) {
                            File sFile1 = o1.getFile().getFile();
                            File sFile2 = o2.getFile().getFile();

                            Log.d("SORT", "compare start: " + sFile1.getName() + " / " + sFile2.getName());
                            Log.d("SORT", "compare start: " + sFile1.lastModified() + " / " + sFile2.lastModified());

                            // Option 4 puts older files first: a positive difference means the
                            // first file is newer and returns 1. Option 5 reverses that.
                            long sDate = sFile1.lastModified() - sFile2.lastModified();
                            if (sDate > 0) {
                                return orderOption == 4 ? 1 : -1;
                            }
                            else if (sDate == 0) {
                                return 0;
                            }
                            else {
                                return orderOption == 4 ? -1 : 1;
                            }
                        }
                    };
                }
                else {
                    Log.d("SORT", "order by : name");
                    comparator = new Comparator<BookItem>() {
                        @Override
                        public int compare(BookItem o1, BookItem o2) {
                            File sFile1 = o1.getFile().getFile();
                            File sFile2 = o2.getFile().getFile();

                            int sCompare = sFile1.getName().compareTo(sFile2.getName());

                            Log.d("SORT", "compare start: " + sFile1.getName() + " / " + sFile2.getName());
                            Log.d("SORT", "compare : " + sCompare);

                            // Names compare with String.compareTo, so uppercase letters sort
                            // before lowercase; option 1 negates the result for reverse order.
                            return orderOption == 1 ? -sCompare : sCompare;
                        }
                    };
                }

                // Sorting happens before the parent row is added, so the comparators never see a
                // row with a null file.
                Collections.sort(result, comparator);

                // A non-empty result replaces the rows and hides the empty screen, and its first
                // row decides whether this is the top level.
                if (result.size() > 0) {
                    // 기존 아이템 클리어
                    adapter.items.clear();

                    // 처음 데이터가 최상단 폴더일 경우
                    if(repository.isInCategory(result.get(0).getFile()))
                    {
                        // 현재 보여질 폴더는 최상단 폴더이다
                        currentFile = null;
                    }
                    else
                    {
                        // 위 폴더로 이동하는 항목 추가
                        BookItem sParentItem = new BookItem(null);
                        // The parent row is inserted at index 0, so it always stays first.
                        result.add(0, sParentItem);
                    }

                    // 리스트 다시 설정
                    adapter.items = result;
                    emptyLayout.setVisibility(View.INVISIBLE);
                } else {
                	// An empty category shows the help screen. An empty subfolder shows only the
                	// parent row, so the user can go back, and an empty folder directly in the
                	// category also shows the help screen.
                	if(folder == null)
                    {
                        // 보관함이 비어있을 경우, 안내 화면을 띄운다.
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        if(repository.isInCategory(folder) == false)
                        {
                            // 위 폴더로 이동하는 항목 추가
                            BookItem sParentItem = new BookItem(null);
                            result.add(0, sParentItem);

                            // 리스트 다시 설정
                            adapter.items = result;
                        }
                        else
                        {
                            // 보관함이 비어있을 경우, 안내 화면을 띄운다.
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Redraws, scrolls to the top, hides the overlay and clears listTask, which lets
                // onStart load again.
                adapter.notifyDataSetChanged();
                listView.setSelection(0);
                waitLayout.setVisibility(View.INVISIBLE);

                listTask = null;
            }
            catch(Exception e)
            {

            }
        }
    }

    /**
     * In select mode a tap toggles a row's check. Otherwise it opens the parent, a folder, a book
     * in the viewer or the archive dialog, or a PDF in another app.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // The archive dialog locks the screen to portrait. This listener restores free rotation
        // and reloads the list when the dialog closes.
        private void onArchiveDismissed(DialogInterface dialogInterface) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            reloadCurrent();
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Log.d("pdf_test", "onItemClick");

                BookItem sItem = adapter.getItem(position);
                FileItem sFile = sItem.getFile();

                // Any tap closes the pop-up menu first.
                if(menuLayout != null)
                    menuLayout.setVisibility(View.INVISIBLE);

                if(selectMode) // 파일선택모드
                {
                    if(sFile == null)
                    {
                        return;
                    }

                    // Unchecking any row clears allSelected, so the next tap on select-all selects
                    // instead of clearing.
                    sItem.checked = !(sItem.checked);
                    if (sItem.checked) {
                        selectedCount++;
                    } else {
                        allSelected = false;
                        selectedCount--;
                    }

                    // 선택개수 표시
                    selectCountView.setText(String.format("%d개 선택", selectedCount));

                    // 체크상태를 반영해 리스트뷰 다시 그린다.
                    adapter.notifyDataSetInvalidated();
                } // 일반모드로 파일클릭할 경우
                else
                {
                    // The parent row loads the parent of currentFile with the recursive form of
                    // the task.
                    if(sFile == null) // 맨위(상위경로) 항목이 클릭될 경우
                    {
                        // 상위 폴더의 리스트를 리로딩
                        listTask = new ListLoadTask(rootView.getContext(), repository.getParentItem(currentFile), true);
                        listTask.executeOnExecutor(executor);
                    }
                    else
                    {
                        if(sFile.getFile().isDirectory() == true)
                        {
                            // listFiles is null for an unreadable folder, and then the tap does
                            // nothing. An empty folder only shows a toast and stays put.
                            File[] fileList = sFile.getFile().listFiles();
                            if (fileList == null)
                                return;

                            if (fileList.length > 0) {
                                // 폴더일경우 현위치를 재설정하고 리로딩
                                listTask = new ListLoadTask(rootView.getContext(), sFile);
                                listTask.executeOnExecutor(executor);
                            }
                            else {
                                statusToast.setText("폴더에 컨텐츠가 없습니다.");
                                statusToast.show();
                            }
                        }
                        else
                        {

                            // checkIsZip decides whether the item is a book; checkHasZip then
                            // picks the archive dialog over the viewer.
                            if(sFile.checkIsZip() == true)
                            {
                                // 열람처리
                                if (sFile.checkHasZip()) { // ZipDialog 띄우기

                                    ZipDialog sArchiveDialog = new ZipDialog(rootView.getContext(), sFile.getFile().getAbsolutePath());
                                    sArchiveDialog.setOnDismissListener(this::onArchiveDismissed);
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                                    sArchiveDialog.show();
                                }
                                // 콘텐츠 뷰어 실행
                                else {
                                    // The viewer's static state on the app object is cleared
                                    // before a new viewer starts.
                                    if(WeStoreApp.comicSource != null) WeStoreApp.comicSource = null;
                                    if(WeStoreApp.comicController != null) WeStoreApp.comicController = null;

                                    // The item is parked in the repository and only its index
                                    // travels in the intent. onCreateView reads an index back the
                                    // same way when this screen is launched with CONTENT_INDEX.
                                    long sIndex = repository.addPendingItem(sFile);

                                    Intent sIntent = new Intent(rootView.getContext(), CommicActivity.class);
                                    // This screen finishes right after, so the viewer replaces it.
                                    sIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    sIntent.putExtra("CONTENT_INDEX", sIndex);
                                    startActivity(sIntent);
                                    activity.finish();

                                }
                            }
                            else if(sFile.getFileName().endsWith(".pdf"))
                            {
                                // 외부 PDF 뷰어로 연다.
                                final Intent sIntent = new Intent(Intent.ACTION_VIEW);

                                // The authority must match the FileProvider declared for the app,
                                // and the read grant lets the outside viewer open the content URI.
                                Uri uri = FileProvider.getUriForFile(getContext(),getContext().getApplicationContext().getPackageName()+".fileProvider", sFile.getFile());
                                sIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sIntent.setDataAndType(uri,"application/pdf");

                                startActivity(sIntent);

                            }
                            else {
                                 Toast sToast = Toast.makeText(activity, "정상적인 파일이 아닙니다.", Toast.LENGTH_SHORT);
                                 sToast.show();
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * A long press opens rename for any real item, even outside select mode; the parent row is
     * ignored.
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                BookItem sItem = adapter.getItem(position);
                FileItem sFile = sItem.getFile();

                // 롱클릭시 이름바꾸기 창을 띄운다.
                if(sFile != null) {

                    RenameDialog dialog = new RenameDialog(rootView.getContext(), sFile);
                    dialog.show();
                }
            } catch(Exception e) {

            }
            // Always true, so a long press never also fires the normal click.
            return true;
        }
    };

    /**
     * Main-looper handler for delayed steps. 0 ends the exit window, 7 reloads the category on its
     * own pool, 2 goes to the main screen, 3 shows the help dialog, and 4 returns the result and
     * finishes.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {// 핸들러 적용
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // 종료 대기 해제
                    exitPending = false;
                    break;
                case 7: // 전체 목록 다시 불러오기
                    Log.i("storagebox.Book", "WHAT_GO_FULL_REFRESH START");

                    // 목록 작업 처리용 스레드 세트
                    LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(80);
                    // This pool is local to the message and separate from the executor field.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, taskQueue);

                    listTask = new ListLoadTask(rootView.getContext(), "book");
                    listTask.executeOnExecutor(executor);

                    Log.i("storagebox.Book", "WHAT_GO_FULL_REFRESH END");
                    break;
                case 2: // 메인 화면으로 이동
                    try {
                        // rootView is null before onCreateView, and then nothing happens.
                        if (rootView != null) {
                            goToMain();
                        }
                        } catch(Exception e) {

                        }
                        break;
                case 3: // 도움말 창 표시
                    try {
                        // A new help dialog is built every time message 3 arrives.
                        new EmptyHelpDialog(rootView.getContext()).show();
                    } catch(Exception e) {

                    }
                    break;
                case 4: // 결과 반환 후 종료
                    try {
                        // Sent by the help dialog's button 100 ms after the tap.
                        setResultAndFinish();
                    } catch(Exception e) {

                    }
                    break;
                default:
                    break;
            }
        }
    };

}
