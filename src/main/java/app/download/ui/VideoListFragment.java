/*
 * Lists the app's video files by folder and lets the user play, rename, delete, add to a playlist
 * or back up the entries they mark. UpdateListTask reads FileItem lists from the FileManager
 * singleton on a worker thread, wraps them as ListItem rows, sorts them by a stored preference and
 * swaps them into ListItemAdapter. While rows are drawn, ItemUpdateTask loads their details in the
 * background. enterSelectMode installs the toolbars that drive marking, and every destructive
 * action goes through a confirm dialog. A backup runs backupSelected, then the document-tree
 * picker, onActivityResult, CopyFileTask and copyFiles, and ends by offering to delete the copied
 * sources; back presses and exit run through messageHandler.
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
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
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
import androidx.fragment.app.Fragment;

import util.NetworkUtil;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.download.DownloadService;
import com.DradeLio.playlist.PlaylistActivity;
import com.DradeLio.webBrowser.MainActivity;

import playlist.PlaylistManager;
import playlist.PlaylistItem;

import androidx.documentfile.provider.DocumentFile;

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
 * Holds all state for the list screen: the shown listing (currentFolder, fileList, itemAdapter),
 * the marking state (selectMode, selectedCount, allSelected) and the flags that gate loads and
 * backups (updating, copying, copyFailed). Nearly every method reads or changes these fields on
 * the main thread. UpdateListTask, ItemUpdateTask and CopyFileTask also touch them from worker
 * threads.
 */
@SuppressLint("NewApi")
public class VideoListFragment extends Fragment implements View.OnClickListener {
    /**
     * Full reload of the "file" category, posted through postRootRunnable from onStart and through
     * postRootRunnableAgain from refreshUi.
     */
    private final Runnable mRootRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("storagebox.Video", "root runnable");
            // Skips the reload while an UpdateListTask is running, so posts from refreshUi and onStart
            // do not stack full reloads.
            if (updating == false) {
                // The String constructor leaves file null, so doInBackground asks storageManager
                // for the whole category, and onPostExecute treats the result as the top level
                // without a '..' row.
                updateTask = new UpdateListTask(rootView.getContext(), "file");
                Log.i("TASTTASK", "UpdateListTask new mUpdateList! : " + updateTask.getStatus().toString());
                updateTask.executeOnExecutor(executor);
            }
        }
    };
    /**
     * Handles a tap in two modes. In select mode it only toggles the row's mark and updates the
     * count. Otherwise it goes to the parent, opens a zip dialog, hands a video to a player, or
     * opens a folder.
     */
    @SuppressLint("InlinedApi")
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Runs when the zip dialog is dismissed: it undoes the portrait lock set before the dialog
        // was shown and reloads the shown folder through refreshCurrent.
        private void restoreOrientation(DialogInterface dialog) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            refreshCurrent();
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            ListItem clickedItem = itemAdapter.getItem(position);
            FileItem clickedContent = clickedItem.getFile();
            // Any open overflow menu is hidden on every tap. menuLayout stays null until
            // enterSelectMode or setMenuLayout sets it, hence the check.
            if (menuLayout != null) {
                menuLayout.setVisibility(View.INVISIBLE);
            }
            if (selectMode) {
                // The '..' row carries no FileItem, so it can never be marked and never counts
                // toward selectedCount.
                if (clickedContent == null) {
                    return;
                }
                clickedItem.selected = !clickedItem.selected;

                if (clickedItem.selected) {
                    selectedCount++;
                } else {
                    // Unmarking any row also clears allSelected, so the next all-select tap marks
                    // everything again instead of clearing it.
                    allSelected = false;
                    selectedCount--;
                }
                // The label shows the running count; for example, marking three rows and then
                // unmarking one shows 2.
                selectionCountText.setText(String.format("%d개 선택", selectedCount));
                itemAdapter.notifyDataSetInvalidated();
                return;
            }
            if (clickedContent == null) {
                // This is the '..' row. UpdateListTask.onPostExecute sets currentFolder to the
                // first entry loaded for the shown folder (or to the requested item when the
                // folder was empty). The task then runs with isParent true on that item's parent
                // and loads it through getParentContents.
                updateTask = new UpdateListTask(rootView.getContext(), storageManager.getParentItem(currentFolder),
                        true).executeOnExecutor(executor);

            } else if (clickedContent.getFile().isDirectory() == false) {
                if (clickedContent.checkIsZip()) {
                    Log.i("storagebox.Video", "FILE IS ZIP");
                    ZipDialog zDialog = new ZipDialog(rootView.getContext(), clickedContent.getFile().getAbsolutePath());
                    zDialog.setOnDismissListener(dialog -> restoreOrientation(dialog));
                    // Portrait is locked just before show; the dismiss listener set above switches
                    // back to full sensor.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    zDialog.show();

                } else {
                    // The file is registered with storageManager as pending before the player is
                    // started.
                    storageManager.addPendingItem(clickedContent);

                    String tempPath = clickedContent.getFile().toString();
                    // The file is sent as a content URI from the app's FileProvider, whose
                    // authority is the package name plus '.fileProvider'.
                    // FLAG_GRANT_READ_URI_PERMISSION below lets the receiving player open it. The
                    // type is set to video/mp4 for every non-zip file.
                    Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileProvider", clickedContent.getFile());
                    Log.d("player", contentUri.toString());
                    Intent i = new Intent(Intent.ACTION_VIEW, contentUri);

                    i.setDataAndType(contentUri, "video/mp4");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The title extra is the second-to-last path segment, which is the containing
                    // folder: for /storage/x/Movies/clip.mp4 that is Movies. videoTitle is the
                    // last segment of the content URI with any query cut off, so a last segment of
                    // clip.mp4?x=1 becomes clip.mp4.
                    String contentCategory = tempPath.split("/")[tempPath.split("/").length - 2];
                    String[] tempFile = contentUri.toString().split("/");
                    String videoTitle = (tempFile[tempFile.length - 1]).split("\\?")[0];

                    // The url extra carries the plain filesystem path alongside the content URI;
                    // isStorage is always true from this path.
                    i.putExtra("url", clickedContent.getFile().toString());
                    i.putExtra("title", contentCategory);
                    i.putExtra("filename", videoTitle);
                    i.putExtra("isStorage", true);
                    startActivity(i);

                }


            } else {
                Log.d("VideoActivity", "folder search : " + clickedContent.getFile().getAbsolutePath());
                // listFiles returns null when the path cannot be listed as a directory, and that
                // case does nothing. An empty folder shows a toast instead of loading.
                File[] files = (clickedContent.getFile()).listFiles();

                if (files == null) {

                } else if (files.length > 0) {
                    // The two-argument constructor leaves isParent false, so the task loads the
                    // tapped folder through getChildren.
                    updateTask = new UpdateListTask(rootView.getContext(), clickedContent).executeOnExecutor(executor);
                } else {
                    messageToast.setText("폴더에 컨텐츠가 없습니다.");
                    messageToast.show();
                }
            }
        }
    };
    /**
     * A long press opens rename for any row that has a file, whether or not select mode is on.
     * Returning true consumes the event so the click listener does not fire as well.
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            FileItem clickedContent = itemAdapter.getItem(position).getFile();
            if (null != clickedContent) {
                RenameDialog dialog = new RenameDialog(rootView.getContext(), clickedContent);
                dialog.show();
            }
            return true;
        }
    };
    /**
     * Created empty in onCreateView. Its items list is replaced by each load and by the delete
     * paths, so methods read itemAdapter.items at the moment of use rather than keeping a
     * reference.
     */
    ListItemAdapter itemAdapter = null;
    private TextView selectionCountText;
    private TextView progressText;
    private ProgressBar progressBar;
    private ListView listView;
    private Activity activity;
    private Handler callbackHandler;
    private LinearLayout titleLayout;
    private LinearLayout allSelectLayout;
    private ImageView renameImageView;
    private ImageView removeImageView;
    private ImageView fileMoveImageView;
    private LinearLayout playlistAddLayout;
    private LinearLayout playlistGoLayout;
    private ImageView menuImageView;
    private FrameLayout menuLayout;
    private LinearLayout waitLinearLayout;
    private FrameLayout emptyFrameLayout;
    private FrameLayout waitFrameLayout;
    private Button moveButton;

    /**
     * Set and cleared by toggleAllSelection; also cleared whenever a single row is unmarked.
     */
    private boolean allSelected;
    /**
     * Turned on by enterSelectMode and off by clearSelection and by every refreshList call; taps
     * only toggle marks while it is true.
     */
    private boolean selectMode;
    /**
     * True for 3000 ms after the first back press at the top level. A second press inside that
     * window leads to showExitOrHome through message 2.
     */
    boolean backPressed = false;
    /**
     * Set by the empty-screen button so that showExitOrHome, when online, returns to the video
     * site instead of opening MainActivity. returnToVideoSite clears it.
     */
    private boolean returnToSite = false;
    /**
     * True from CopyFileTask.onPreExecute until its onPostExecute. While it is set, handleBack
     * offers to stop the backup instead of navigating.
     */
    private boolean copying;
    /**
     * Reset at the start of each backup and set by any file or folder that could not be copied.
     * onPostExecute reads it to choose between the failure dialog and the delete offer.
     */
    private boolean copyFailed;
    /**
     * Kept in step by onItemClick, selectAll, deselectAll and clearSelection. showRenameDialog
     * accepts only a value of exactly 1.
     */
    private int selectedCount;

    private View rootView;
    /**
     * Null means the category top level. For subfolder listings it holds an entry of the shown
     * folder, not the folder itself, and back navigation and the '..' row work out parents from
     * it.
     */
    private FileItem currentFolder = null;
    private FileManager storageManager;
    /**
     * Written by UpdateListTask on its worker thread and by reloadList. deleteSelected removes
     * entries from it by FileItem.
     */
    private ArrayList<FileItem> fileList;
    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 뒤로키를 2초내에 두번 누를경우...
                case 2:
                    if (rootView != null) {
                        try {
                            // Any exception from showExitOrHome is caught and dropped here, so a
                            // late message after the view is gone does nothing visible.
                            showExitOrHome();
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 0:
                    backPressed = false;
                    break;
                case 100:
                    Log.i("storagebox.Video", "WHAT_GO_FULL_REFRESH START");
                    // Unlike mRootRunnable, this reload does not check updating, so it can start
                    // while another load is still running.
                    updateTask = new UpdateListTask(rootView.getContext(), "file");
                    updateTask.executeOnExecutor(executor);
                    Log.i("storagebox.Video", "WHAT_GO_FULL_REFRESH END");
                    break;
                case 3:
                    new EmptyHelpDialog(rootView.getContext()).show();
                    break;
                case 6:
                    returnToVideoSite();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The running or last finished backup. copyFiles and copyFileToFolder poll its isCancelled
     * between entries and between chunks.
     */
    private CopyFileTask copyTask;
    /**
     * Receives per-chunk percentages that copyFileToFolder sends from the copy thread and applies
     * them to progressBar.
     */
    ProgressHandler copyProgressHandler = new ProgressHandler();
    /**
     * True from UpdateListTask.onPreExecute until its onPostExecute, or until onPause cancels the
     * task; mRootRunnable skips its reload while it is set.
     */
    private boolean updating = false;

    /**
     * Built in onCreate and shared by UpdateListTask and ItemUpdateTask. ItemUpdateTask keeps one
     * of its threads busy until it is cancelled.
     */
    Executor executor;
    /**
     * The latest list load. onStart starts the first load only when this is null, and onPause and
     * onDestroy cancel it and set it to null.
     */
    private AsyncTask<Void, Void, Void> updateTask;
    /**
     * Recreated by each onCreateView, which cancels the previous one; getView queues rows on it
     * and UpdateListTask clears its queue.
     */
    private ItemUpdateTask itemUpdateTask = null;
    /**
     * Built in onCreate, registered in onResume and unregistered in onPause.
     */
    BroadcastReceiver receiver = null;
    IntentFilter intentFilter = null;

    /**
     * One Toast is reused, so setText and show replace the text on screen instead of stacking new
     * toasts. It is created in onCreateView and cancelled by the second back press.
     */
    public static Toast messageToast = null;

    /**
     * Shows the delete confirmation only when at least one row is marked; otherwise it shows a
     * short hint toast.
     */
    private void confirmDeleteContents() {
        boolean actionEmpty = true;
        for (ListItem currentItem : itemAdapter.items) {
            if (currentItem.selected) {
                actionEmpty = false;
                break;
            }
        }
        if (!actionEmpty) {
            new AlertDialog.Builder(activity)
                    .setTitle("선택한 컨텐츠를 삭제 하시겠습니까?")
                    .setPositiveButton("확인", (dialog, which) -> deleteSelectedContents(dialog, which))
                    .setNegativeButton("취소", null)
                    .create().show();
        } else {
            Toast.makeText(activity, "삭제할 컨텐츠들을 선택해 주십시오.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offered by CopyFileTask.onPostExecute after a backup that neither failed nor was cancelled.
     * The rows marked for the copy are still marked, so confirming deletes exactly the copied
     * sources.
     */
    private void confirmDeleteBackedUp() {
        boolean actionEmpty = true;
        for (ListItem currentItem : itemAdapter.items) {
            if (currentItem.selected) {
                actionEmpty = false;
                break;
            }
        }
        if (!actionEmpty) {
            new AlertDialog.Builder(activity)
                    .setTitle("복사가 완료된 컨텐츠를 [보관함]에서 삭제하시겠습니까?")
                    .setPositiveButton("확인", (dialog, which) -> deleteBackedUpContents(dialog, which))
                    .setNegativeButton("취소", null)
                    .create().show();
        } else {
            Toast.makeText(activity, "삭제할 컨텐츠들을 선택해 주십시오.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rename needs exactly one marked row. getSelectedItem returns the first marked row, which is
     * then the only one.
     */
    private void showRenameDialog() {
        if (selectedCount != 1) {
            Toast.makeText(activity, "변경할 컨텐츠 하나를 선택해 주십시오.  ", Toast.LENGTH_SHORT).show();
        } else {
            ListItem selectedItem = itemAdapter.getSelectedItem();
            if (selectedItem != null) {
                FileItem selectedContent = selectedItem.getFile();
                if (null != selectedContent) {
                    RenameDialog d = new RenameDialog(rootView.getContext(), selectedContent);
                    d.show();
                }
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void toggleAllSelection() {
        if (allSelected) {
            itemAdapter.deselectAll();
            allSelected = false;
        } else {
            itemAdapter.selectAll();
            allSelected = true;
        }
        if (selectionCountText != null) {
            selectionCountText.setText(String.format("%d개 선택", selectedCount));
        }
        itemAdapter.notifyDataSetInvalidated();
    }

    private boolean hasFiles(String originalParentPath) {
        // File.list returns null when the path is not a listable directory, so a missing or
        // unreadable parent counts as having no files.
        String[] filesRemained = new File(originalParentPath).list();
        return filesRemained != null && filesRemained.length != 0;
    }

    private void cancelCopy(DialogInterface dialog, int which) {
        // cancel(true) marks the task cancelled and interrupts its thread, so the copy loops stop
        // at the next chunk or entry. A cancelled AsyncTask never gets onPostExecute from the
        // framework, so it is called here to restore the UI once. The isCancelled check inside it
        // then skips the delete offer.
        if (null != copyTask && !copyTask.isCancelled()) {
            copyTask.cancel(true);
            copyTask.onPostExecute(null);
        }
    }

    private void retryHome(DialogInterface dialog, int which) {
        // The retry button runs the whole exit-or-home step again, which rechecks the network.
        this.showExitOrHome();
    }

    private void exitApp(DialogInterface dialog, int which) {
        // The task is sent to the back and the activity finished before the process is killed. A
        // NullPointerException, such as when the fragment is not attached to an activity, is
        // dropped.
        try {
            // 앱 종료

            activity.moveTaskToBack(true);
            activity.finish();

            android.os.Process.killProcess(android.os.Process.myPid());

        } catch (NullPointerException e) {
        }
    }

    private void toggleMenu() {
        // Each opening rebuilds the menu with two text entries, rename and delete, that call the
        // same actions as the toolbar icons.
        if (this.menuLayout.getVisibility() == View.VISIBLE) {
            this.menuLayout.setVisibility(View.INVISIBLE);
        } else {
            // Pixels per dp from NetworkUtil.dpToPx. Text size and padding below are 6 and 5 of
            // these units.
            final int normaliseSize = NetworkUtil.dpToPx(1, activity.getResources().getDisplayMetrics().density);
            LinearLayout menuItemsLayout = this.menuLayout.findViewById(R.id.menuItemLayout);

            this.menuLayout.setVisibility(View.VISIBLE);
            // Old entries are removed first so reopening the menu does not add duplicates.
            menuItemsLayout.removeAllViews();

            // 이름 바꾸기 메뉴 추가
            TextView textView = new TextView(rootView.getContext());
            textView.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.list_font_color));
            textView.setText("이름바꾸기");
            textView.setTextSize(6 * normaliseSize);
            textView.setPadding(5 * normaliseSize, 5 * normaliseSize, 5 * normaliseSize, 5 * normaliseSize);
            textView.setOnClickListener(v -> VideoListFragment.this.onMenuRenameClick(v));
            menuItemsLayout.addView(textView);

            // 삭제 메뉴 추가
            textView = new TextView(rootView.getContext());
            textView.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.list_font_color));
            textView.setText("삭제");
            textView.setTextSize(6 * normaliseSize);
            textView.setPadding(5 * normaliseSize, 5 * normaliseSize, 5 * normaliseSize, 5 * normaliseSize);
            textView.setOnClickListener(v -> VideoListFragment.this.onMenuDeleteClick(v));
            menuItemsLayout.addView(textView);
        }
    }

    /**
     * Toolbar handlers wired in enterSelectMode; each one only forwards to its action method.
     */
    private void onTitleClick(View view) {
        handleBack();
    }

    private void onRenameClick(View view) {
        showRenameDialog();
    }

    private void onRemoveClick(View view) {
        this.confirmDeleteContents();
    }

    private void onFileMoveClick(View view) {
        backupSelected();
    }

    private void onPlaylistAddClick(View view) {
        addSelectedToPlaylist();
    }

    private void onPlaylistGoClick(View view) {
        goToPlaylist();
    }

    private void onMenuClick(View view) {
        toggleMenu();
    }

    private void onAllSelectClick(View view) {
        toggleAllSelection();
    }

    private void onMenuRenameClick(View view) {
        // The menu is hidden right after the rename dialog or toast is started; a dialog that
        // opened stays on screen.
        showRenameDialog();
        this.menuLayout.setVisibility(View.INVISIBLE);
    }

    private void onMenuDeleteClick(View view) {
        this.confirmDeleteContents();
        this.menuLayout.setVisibility(View.INVISIBLE);
    }

    private void openDocumentTree(DialogInterface dialog, int which) {
        // Request code 100 is matched in onActivityResult. The read and write grant flags are
        // requested so the chosen tree can be both read and written during the backup.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(i, 100);
    }

    private void onMoveButtonClick(View view) {
        // Sets returnToSite first so showExitOrHome goes back to the video site when the network
        // is up.
        returnToSite = true;
        showExitOrHome();
    }

    /**
     * Reached from options menu item 10. Unlike deleteSelectedContents, it edits the adapter in
     * place and does not reload the list.
     */
    private void deleteSelected(DialogInterface dialog, int which) {
        boolean flag = true;
        // Each pass rescans from the start for the first selected row. It deletes that row's file
        // and removes that entry from fileList and the row from the adapter, until no selected row
        // is left. The adapter's rows are sorted and may start with the '..' row, so fileList is
        // searched by entry, not by row index.
        while (flag) {
            // Example: rows [.., A*, B, C*] with * marked. The first pass finds index 1 and
            // removes A, giving [.., B, C*]. The second pass finds index 2 and removes C, and the
            // third finds nothing and ends the loop.
            int remove = -1;

            for (int i = 0; i < this.itemAdapter.items.size() && remove == -1; i++) {
                if (this.itemAdapter.items.get(i).isSelected()) {
                    remove = i;
                }
            }

            if (remove > -1) {
                // The file is deleted before its row is removed, because the row is needed to
                // reach the FileItem.
                this.itemAdapter.getItem(remove).getFile().delete();

                this.fileList.remove(this.itemAdapter.getItem(remove).getFile());
                this.itemAdapter.items.remove(remove);
            } else {
                flag = false;
            }
        }
        this.itemAdapter.notifyDataSetChanged();
    }

    /**
     * Copies each selected item into the document tree passed to execute.
     */
    class CopyFileTask extends AsyncTask<DocumentFile, String[], File> {
        @Override
        protected File doInBackground(DocumentFile... params) {
            Log.d("BACKUP", "VideoActivity doInBackground");

            for (ListItem listItem : itemAdapter.items) {
                if (listItem.selected) {
                    Log.i("storagebox.Video", "checked item : " + listItem.getFile().getFileName());
                    // Each marked row sends its name with percent 0, which resets the bar; the
                    // per-chunk percentages arrive through copyProgressHandler instead.
                    publishProgress(new String[][]{{listItem.getFile().getFileName(), "0"}});
                    // A marked folder's contents are copied into the chosen tree; a marked plain
                    // file is copied into the tree root.
                    copyFiles(listItem.getFile().getFile(), params[0]);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String[]... progress) {
            Log.d("BACKUP", "VideoActivity onProgressUpdate");

            // progress[0] is the pair sent by doInBackground: the file name and a percent string.
            String filename = progress[0][0];
            int percent = Integer.parseInt(progress[0][1]);

            String fileName = filename;
            // Names longer than 25 characters are cut to their first 24 characters plus three
            // dots, so a 30-character name shows as 27 characters.
            if (filename.length() > 25) {
                fileName = filename.substring(0, 24) + "...";
            }
            progressText.setText("파일 복사중입니다" + "\n" + fileName);
            progressBar.setProgress(percent);
        }

        @Override
        protected void onPostExecute(File result) {
            Log.d("BACKUP", "VideoActivity onPostExecute");
            titleLayout.setEnabled(true);
            allSelectLayout.setEnabled(true);
            copying = false;
            waitFrameLayout.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            waitLinearLayout.setBackground(null);
            progressText.setText("");
            // Restores the click listener that onPreExecute removed, so taps work again after the
            // backup.
            listView.setOnItemClickListener(itemClickListener);

            // Skipped after cancelCopy or a failed copy, so a partial backup never offers to delete
            // the originals.
            if (copyFailed) {
                new AlertDialog.Builder(activity).setTitle("파일 복사에 실패했습니다.").setPositiveButton("확인", null).create().show();
            } else if (!copyTask.isCancelled()) {
                confirmDeleteBackedUp();
            }

            Log.i("storagebox.Video", "CopyFile End");
        }

        @Override
        protected void onPreExecute() {
            Log.d("BACKUP", "VideoActivity onPreExecute");
            // Disabling the title stops its click from reaching handleBack while the copy runs;
            // the system back key still reaches handleBack, which then asks about stopping the
            // copy.
            titleLayout.setEnabled(false);
            allSelectLayout.setEnabled(false);
            copying = true;
            copyFailed = false;
            waitFrameLayout.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            waitLinearLayout.setBackgroundResource(R.drawable.layout_border_all);
            // Without a click listener, taps cannot open folders or start playback while the copy
            // reads itemAdapter.items.
            listView.setOnItemClickListener(null);

            Log.i("storagebox.Video", "CopyFile Start");
        }

    }

    private void postRootRunnable() {
        // new Handler() binds to the calling thread's looper. That is the main thread here because
        // both callers go through runOnUiThread, so mRootRunnable runs after the current
        // main-thread message.
        Handler handler = new Handler();
        handler.post(mRootRunnable);
    }

    private void postRootRunnableAgain() {
        // Same as postRootRunnable; used by refreshUi.
        Handler handler = new Handler();
        handler.post(mRootRunnable);
    }

    /**
     * Deletes every marked row's file, keeps the unmarked rows, may remove the now-empty parent
     * folder, and then reloads. It runs only from the confirmation dialog, so at least one row was
     * marked when it was shown.
     */
    private void deleteSelectedContents(DialogInterface dialog, int which) {
        String originalParentPath = "";
        FileItem originalParentItem = null;
        FileItem item = null;
        ArrayList<ListItem> remainedItems = new ArrayList<>();

        for (ListItem listItem : itemAdapter.items) {
            if (listItem.selected) {
                item = listItem.getFile();
                item.delete();
                // Both values are overwritten on each marked row, so after the loop only the last
                // marked item's parent is checked.
                originalParentPath = item.getFile().getParent();
                originalParentItem = storageManager.getParentItem(item);
            } else {
                remainedItems.add(listItem);
            }
        }
        // The parent folder is deleted only when its directory now lists nothing, the parent item
        // exists, and its parent relative path differs from the fixed root compared here.
        if (!hasFiles(originalParentPath)
                && originalParentItem != null
                && originalParentItem.getParentRelativePath().compareTo("/Wedisk") != 0) {
            originalParentItem.delete();
        }
        // The rows are swapped before clearSelection so the deselect pass only touches the
        // surviving rows.
        itemAdapter.items = remainedItems;
        clearSelection();
        // refreshList runs with isParent true on the last deleted item, so the listing it reloads
        // comes from getParentContents of that item.
        refreshList(item);
    }

    /**
     * Reached only from confirmDeleteBackedUp after a completed backup; it removes the source
     * files that were just copied.
     */
    private void deleteBackedUpContents(DialogInterface dialog, int which) {
        String originalParentPath = "";
        FileItem originalParentItem = null;
        FileItem item = null;
        ArrayList<ListItem> remainedItems = new ArrayList<>();

        for (ListItem listItem : itemAdapter.items) {
            if (listItem.selected) {
                item = listItem.getFile();
                item.delete();
                originalParentPath = item.getFile().getParent();
                originalParentItem = storageManager.getParentItem(item);
            } else {
                remainedItems.add(listItem);
            }
        }
        // Same parent cleanup rule as in deleteSelectedContents.
        if (!hasFiles(originalParentPath)
                && originalParentItem != null
                && originalParentItem.getParentRelativePath().compareTo("/Wedisk") != 0) {
            originalParentItem.delete();
        }
        itemAdapter.items = remainedItems;
        clearSelection();
        refreshList(item);
    }

    /**
     * Backup is refused while the application's download queue has entries. A null binder, when
     * the download service is not bound, counts as no downloads.
     */
    private void backupSelected() {
        DownloadService.DownloadBinder binder = WeStoreApp.mDownloadBinder;
        if (binder != null && binder.getDownloadManager().getDownloadQueue().size() != 0) {
            Toast.makeText(activity, "파일 다운로드 중에는 백업 기능을 이용 하실 수 없습니다", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean actionEmpty = true;
        for (ListItem currentItem : itemAdapter.items) {
            if (currentItem.selected) {
                actionEmpty = false;
                break;
            }
        }
        if (!actionEmpty) {
            new AlertDialog.Builder(activity)
                    .setTitle("선택한 컨텐츠를 백업 하시겠습니까?")
                    .setPositiveButton("확인", (dialog, which) -> openDocumentTree(dialog, which))
                    .setNegativeButton("취소", null)
                    .create().show();
        } else {
            Toast.makeText(activity, "백업할 컨텐츠들을 선택해 주십시오.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds each marked row that MediaMetadataRetriever can open as a PlaylistItem carrying its
     * title, absolute path and duration. Then it opens the playlist screen if anything was added.
     */
    private void addSelectedToPlaylist() {
        final PlaylistManager plManager = PlaylistManager.getInstance(getContext());
        int count = 0;

        for (ListItem listItem : itemAdapter.items) {
            if (listItem.selected) {
                File itemFile = listItem.getFile().getFile();
                String name = listItem.getName();
                String path = itemFile.getAbsolutePath();
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                try {
                    metaRetriever.setDataSource(getContext(), Uri.fromFile(itemFile));
                } catch (RuntimeException e) {
                    continue;   // a folder or a file the retriever cannot open is not added
                }
                String durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The duration metadata is in milliseconds; a file without it is added with
                // duration 0.
                long duration = (durationStr == null) ? 0 : Long.parseLong(durationStr);
                PlaylistItem playlistItem = new PlaylistItem(false, name, path, duration, true);
                plManager.addItem(playlistItem);
                count++;
            }
        }
        if (count != 0) {
            Toast.makeText(getContext(), "재생 목록에 " + count + "건이 추가되었습니다", Toast.LENGTH_SHORT).show();
            // When select mode is on, handleBack clears the marks rather than navigating up.
            handleBack();
            Intent intent = new Intent(getContext(), PlaylistActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing PlaylistActivity in the task is brought
            // forward and the activities above it are finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void goToPlaylist() {
        Intent intent = new Intent(getContext(), PlaylistActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Reloads whatever currentFolder points to; a null currentFolder reloads the whole category.
     */
    private void refreshCurrent() {
        refreshList(currentFolder);
    }

    /**
     * A null folder reloads the "file" category. Otherwise the folder is passed with isParent
     * true, so the task lists it through getParentContents. Every call leaves select mode.
     */
    private void refreshList(FileItem folder) {
        Log.i("storagebox.Video", "REFRASH");
        selectMode = false;
        if (folder == null) {
            updateTask = new UpdateListTask(rootView.getContext(), "file");
            updateTask.executeOnExecutor(executor);
        } else {
            updateTask = new UpdateListTask(rootView.getContext(), folder, true);
            updateTask.executeOnExecutor(executor);
        }
        if (callbackHandler != null) {
            // Message 0 goes to the handler given to enterSelectMode, which is null until that
            // call.
            callbackHandler.sendEmptyMessage(0);
        }
    }

    class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be an Integer percentage, as copyFileToFolder sends.
            progressBar.setProgress((Integer) msg.obj);
            super.handleMessage(msg);
        }
    }

    /**
     * Entry point for outside callers. It posts mRootRunnable on the UI thread, and the runnable
     * skips the reload while a load is running; nothing happens when the fragment has no activity.
     */
    public void refreshUi() {
        if (mRootRunnable != null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> postRootRunnableAgain());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Item 11 finishes the activity, and item 10 asks to delete the marked rows through
        // deleteSelected. The method returns false for every item.
        switch (item.getItemId()) {
            case 11:
                this.activity.finish();
                break;

            case 10:
                // This local count shadows the field; it only decides whether the delete dialog is
                // shown.
                int selectedCount = 0;
                for (int i = 0; i < this.itemAdapter.items.size(); i++) {
                    if (this.itemAdapter.items.get(i).isSelected()) {
                        selectedCount++;
                    }

                }

                if (selectedCount > 0) {
                    new AlertDialog.Builder(activity)
                            .setTitle("선택한 컨텐츠를 삭제 하시겠습니까?")
                            .setPositiveButton("확인", (dialog, which) -> deleteSelected(dialog, which))
                            .setNegativeButton("취소", null).create().show();
                }
                break;
        }
        return false;
    }

    /**
     * Creates srcFile's name as video/mp4 inside dir and streams the bytes into it. If the
     * document or its URI cannot be created, or reading or writing fails, copyFailed is set and
     * no partial document is left.
     */
    public void copyFileToFolder(DocumentFile dir, File srcFile) {
        Log.d("storagebox.Video", "fileCopy] tmpFile Craete : " + dir.getUri() + "/" + srcFile.getName());

        DocumentFile tmpFile = dir.createFile("video/mp4", srcFile.getName());
        if (tmpFile == null) {
            Log.d("storagebox.Video", "fileCopy] tmpFile Null!!!");
            copyFailed = true;
            return;
        }

        if (tmpFile.getUri() == null) {
            Log.d("storagebox.Video", "fileCopy] tmpFile Uri Null!!!");
            copyFailed = true;
            return;
        }

        Log.d("storagebox.Video", "fileCopy] tmpFile Uri : " + tmpFile.getUri());

        Uri itemUri = tmpFile.getUri();
        try {
            OutputStream output = getActivity().getContentResolver().openOutputStream(itemUri, "w");
            InputStream input = new FileInputStream(srcFile);
            try {
                // Copies in 1024-byte chunks, checking for cancellation before writing each one.
                byte[] buf = new byte[1024];
                long srcFileSize = srcFile.length();
                long totalTransfer = 0;
                Log.d("progress", "total file size : " + srcFileSize);
                while (true) {
                    int transfer = input.read(buf);
                    if (transfer <= 0 || copyTask.isCancelled()) {
                        break;
                    }

                    output.write(buf, 0, transfer);

                    // The percentage uses the bytes written before this chunk. For a 2048-byte
                    // file, the first chunk sends 0 and the second sends 50.
                    int currentProgress = (int) ((totalTransfer * 100) / srcFileSize);

                    Message msg = copyProgressHandler.obtainMessage();

                    msg.what = 0;
                    msg.obj = currentProgress;

                    copyProgressHandler.sendMessage(msg);

                    totalTransfer += transfer;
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
                // Both streams are closed on every path. A cancelled task also deletes the partial
                // document so nothing half-copied stays in the tree.
                output.close();
                input.close();

                if (copyTask.isCancelled()) {
                    tmpFile.delete();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            copyFailed = true;
            tmpFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
            copyFailed = true;
            tmpFile.delete();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("storagebox.Video", "onPause");
        // receiver is registered in onResume and unregistered here. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two must stay paired.
        if (receiver != null) activity.unregisterReceiver(receiver);
        if (updateTask != null) {
            updateTask.cancel(true);
			updateTask = null;
            // A cancelled task skips onPostExecute, which would clear updating; onStart's reload
            // needs it clear.
            updating = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("storagebox.Video", "onResume");
        itemAdapter.notifyDataSetChanged();
        if (receiver != null) activity.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("storagebox.Video", "onStart");

        if (itemAdapter.getCount() == 0) // 한번도 오픈한 적이 없으면 파일목록쪽 표시
        {
            // A load starts only if none is held. onPause and onDestroy set updateTask to null after
            // cancelling it, so a later start can begin a new one.
            if (updateTask == null) {
                Log.d("TASTTASK", "mRootRunnable Start");
                getActivity().runOnUiThread(() -> postRootRunnable());
            } else {
                Log.d("TASTTASK", "mUpdateList is not null");
            }
        }
    }

    /**
     * Back handling in priority order. A running backup asks whether to stop it, and select mode
     * clears the marks. Otherwise it moves up a level, and at the top level a second press within
     * the window leads to exit.
     */
    public void handleBack() {
        if (copying) {
            new AlertDialog.Builder(activity)
                    .setTitle("진행중인 파일백업을 멈추시겠습니까?")
                    .setPositiveButton("예", (dialog, which) -> cancelCopy(dialog, which))
                    .setNegativeButton("아니요", null)
                    .create().show();
            return;
        } else if (selectMode) {
            // When something was marked, the marks are cleared but select mode stays on. When
            // nothing was marked, message 0 goes to the toolbar owner instead.
            int previousCount = selectedCount;
            clearSelection();
            if (previousCount > 0) {
                selectMode = true;
            } else {
                callbackHandler.sendEmptyMessage(0);
            }
            return;
        }
        if (currentFolder != null) {
            // An entry that storageManager reports as in the category means the top level is
            // shown, so the next step is the exit check.
            if (storageManager.isInCategory(currentFolder)) {
                currentFolder = null;
            } else {
                currentFolder = storageManager.getParentItem(currentFolder);
            }
        }

        if (currentFolder == null) {
            // The first press shows the exit hint and schedules message 0 for 3000 ms later to end
            // the window. A second press before then cancels the hint and schedules message 2 for
            // 100 ms later.
            if (backPressed) {
                messageToast.cancel();
                Message closeStorageMessage = Message.obtain(messageHandler, 2);
                messageHandler.sendMessageDelayed(closeStorageMessage, 100);
            } else {
                messageToast.setText(R.string.backkey_exitmsg);
                messageToast.show();
                backPressed = true;

                Message backReleaseMessage = Message.obtain(messageHandler, 0);
                messageHandler.sendMessageDelayed(backReleaseMessage, 3000);
            }
            // Blocks the calling thread for 100 ms before returning.
            SystemClock.sleep(100);
        }
        else {
            // refreshCurrent lists the new currentFolder with isParent true.
            refreshCurrent();
        }
    }

    public void showExitOrHome() {
        // When online, this returns to the video site if asked, or else opens MainActivity and
        // finishes. When offline, it asks whether to retry, which runs this check again, or to
        // close the app.
        if (NetworkUtil.isNetworkAvailable(rootView.getContext())) {
            if (returnToSite) {
                returnToVideoSite();
                return;
            }
            startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("네트워크가 접속되지 않았습니다. \n보관함을 종료하시겠습니까?");

            builder.setPositiveButton("새로고침", (dialog, which) -> retryHome(dialog, which));
            builder.setNegativeButton("종료", (dialog, which) -> exitApp(dialog, which));
            // Any exception from show(), such as with a finishing activity, is dropped, and the
            // method returns without a dialog.
            try {
                builder.create().show();
            }catch(Exception e)
            {

            }
        }
    }

    @SuppressLint("DefaultLocale")
    public void clearSelection() {
        selectMode = false;
        selectedCount = 0;
        if (selectionCountText != null) {
            selectionCountText.setText(String.format("%d개 선택", 0));
        }
        if (itemAdapter != null) {
            itemAdapter.deselectAll();
            itemAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * DocumentFile.createDirectory returns null when the provider cannot create the folder, and
     * copyFiles treats that as a failure.
     */
    public DocumentFile createDirectory(String dirName, DocumentFile parentDir) {
        return parentDir.createDirectory(dirName);
    }

    @SuppressLint("InflateParams")
    public void enterSelectMode(FrameLayout topFrameLayout, FrameLayout subFrameLayout, FrameLayout menuFrameLayout, final Handler callbackHandler) {
        if (activity == null) {
            return;
        }
        selectMode = true;
        allSelected = false;
        selectedCount = 0;
        this.callbackHandler = callbackHandler;
        // Top 메뉴 레이아웃 세팅
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View topMenuView = inflater.inflate(R.layout.book_shelf_top_frame_layout, null);
        this.selectionCountText = topMenuView.findViewById(R.id.itemText);

        this.titleLayout = topMenuView.findViewById(R.id.titleLayout);
        this.titleLayout.setOnClickListener(v -> this.onTitleClick(v));
        this.renameImageView = topMenuView.findViewById(R.id.renameImageView);
        this.renameImageView.setOnClickListener(v -> this.onRenameClick(v));
        this.removeImageView = topMenuView.findViewById(R.id.removeImageView);
        this.removeImageView.setOnClickListener(v -> this.onRemoveClick(v));
        this.fileMoveImageView = topMenuView.findViewById(R.id.filemoveImageView);
        this.fileMoveImageView.setOnClickListener(v -> this.onFileMoveClick(v));
        this.playlistAddLayout = topMenuView.findViewById(R.id.storagePlaylistAdd);
        // The playlist add and go entries start hidden.
        this.playlistAddLayout.setVisibility(View.INVISIBLE);
        this.playlistAddLayout.setOnClickListener(v -> this.onPlaylistAddClick(v));
        this.playlistGoLayout = topMenuView.findViewById(R.id.storagePlaylistGo);
        this.playlistGoLayout.setVisibility(View.INVISIBLE);
        this.playlistGoLayout.setOnClickListener(v -> this.onPlaylistGoClick(v));
        this.menuImageView = topMenuView.findViewById(R.id.menuImageView);
        this.menuImageView.setOnClickListener(v -> this.onMenuClick(v));

        topFrameLayout.removeAllViews();
        topFrameLayout.addView(topMenuView);

        // Sub 메뉴 레이아웃 세팅
        View subMenuView = inflater.inflate(R.layout.book_shelf_sub_frame_layout, null);
        this.allSelectLayout = subMenuView.findViewById(R.id.allSelectLayout);
        this.allSelectLayout.setOnClickListener(v -> this.onAllSelectClick(v));
        subFrameLayout.removeAllViews();
        subFrameLayout.addView(subMenuView);

        // Menu 레이아웃 세팅
        this.menuLayout = menuFrameLayout;

    }

    /**
     * Walks src depth first, creating a same-named directory under dest for each subdirectory
     * and copying plain files into the directory made for them. It stops at the next entry once
     * copyTask is cancelled.
     */
    public void copyFiles(File src, DocumentFile dest) {
        File[] contents;
        // listFiles returns null for a plain file, so a marked file is copied straight into dest.
        // For a marked folder Movies holding a.mp4 and sub/b.mp4, the result is dest/a.mp4 and
        // dest/sub/b.mp4, without a Movies folder.
        if ((contents = src.listFiles()) != null) {
            for (File file : contents) {
                if (copyTask.isCancelled()) {
                    break;
                }
                Log.d("storagebox.Video", "fileCopy] Move Start : " + file.getAbsolutePath() + " -> " + dest.getUri() + "/" + file.getName());
                if (!file.isDirectory()) {
                    Log.d("storagebox.Video", "fileCopy] Move Try : " + file.getAbsolutePath() + " -> " + dest.getUri() + "/" + file.getName());
                    this.copyFileToFolder(dest, file);
                } else {
                    // An existing folder of the same name in dest is reused, so its files are
                    // added next to what is already there.
                    DocumentFile tempFile = dest.findFile(file.getName());
                    if (tempFile == null) {
                        if ((tempFile = createDirectory(file.getName(), dest)) == null) {
                            Log.d("storagebox.Video", "fileCopy] Temp Folder mkdir fail : " + dest.getUri() + "/" + file.getName());
                            copyFailed = true;
                            // A folder that cannot be created marks the backup failed and skips
                            // that whole subtree, while the rest goes on.
                            continue;
                        } else {
                            Log.d("storagebox.Video", "fileCopy] Temp Folder mkdir success : " + tempFile.getUri());
                        }
                    } else {
                        Log.d("storagebox.Video", "fileCopy] Temp Folder already exist : " + tempFile.getUri());
                    }

                    copyFiles(file, tempFile);
                }
            }
        } else {
            this.copyFileToFolder(dest, src);
        }
    }

    public void setMenuLayout(FrameLayout frameLayout) {
        // Lets the host supply the overflow menu frame without entering select mode.
        this.menuLayout = frameLayout;
    }

    public void returnToVideoSite() {
        // Clears returnToSite and then finishes the activity with RESULT_OK and a RETURN extra of
        // GO_VIDEO_SITE for the caller to read.
        returnToSite = false;
        Bundle bundle = new Bundle();
        bundle.putString("RETURN", "GO_VIDEO_SITE");

        Intent result = new Intent();
        result.putExtras(bundle);

        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only the tree picker started by openDocumentTree (request 100) with a positive result
        // starts a backup; a cancelled picker does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            final Uri itemUri = resultData.getData();
            Log.i("storagebox.Video","onActivityResult OK : " + itemUri.getPath());

            ContentResolver resolver = getActivity().getContentResolver();
            // Only the read and write flags actually present in the result are persisted, since
            // takePersistableUriPermission accepts only flags that were granted.
            int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            resolver.takePersistableUriPermission(resultData.getData(), takeFlags);

            copyTask = new CopyFileTask();
            copyTask.execute(DocumentFile.fromTreeUri(getActivity(), itemUri));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // The activity is captured here and again in onCreateView; dialogs and toasts use it.
            activity = (Activity) context;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A core of 60 threads, a maximum of 80 and a queue of 80. Up to 60 tasks start threads at
        // once, the next 80 wait in the queue, and beyond that up to 20 more threads start before
        // any further execute is rejected.
        LinkedBlockingQueue<Runnable> threadExecute = new LinkedBlockingQueue<>(80);
        executor = new ThreadPoolExecutor(60,
                80,
                10, TimeUnit.SECONDS,
                threadExecute);

        Log.i("storagebox.Video", "RECEIVER : " + receiver);
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.WeStoreQC.download.SEND_BROAD_CAST");
        // The receiver reloads the shown folder when a broadcast carries a CATEGORY extra equal to
        // "file"; a missing extra is ignored.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String category = intent.getStringExtra("CATEGORY");
                Log.i("storagebox.Video", "Broadcast.onReceive : " + category);
                if (category != null && category.compareTo("file") == 0)
                    refreshList(currentFolder);
            }
        };

    }

    // ----------------------------------------------------------------------------------------------------
    // 초기 접속시 백그라운드로 데이터 로딩을 시작한다.
    // ----------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d("TASTTASK", "Video View onCreate Start !");
        // Inflates the list layout, binds the progress and empty-state views, starts a fresh
        // ItemUpdateTask and attaches an empty adapter.
        rootView = inflater.inflate(R.layout.image_view_content_listview, container, false);
        activity = getActivity();
        waitFrameLayout = rootView.findViewById(R.id.waitFrameLayout);
        progressText = rootView.findViewById(R.id.progressText);
        progressBar = rootView.findViewById(R.id.progressBarPercent);
        waitLinearLayout = rootView.findViewById(R.id.waitLinearLayout);
        waitFrameLayout.setVisibility(View.INVISIBLE);

        emptyFrameLayout = rootView.findViewById(R.id.emptyVideoFrameLayout);
        moveButton = emptyFrameLayout.findViewById(R.id.moveVideoButton);
        moveButton.setOnClickListener(v -> this.onMoveButtonClick(v));

        // The placeholder text is replaced through setText before each show.
        messageToast = Toast.makeText(rootView.getContext(), "null", Toast.LENGTH_SHORT);

        if (itemUpdateTask != null) {
            Log.d("TASTTASK", "ItemUpdateTask is not null. cancel");
            // A view recreated while the fragment lives cancels the previous detail loader so only
            // one of them drains rows.
            itemUpdateTask.cancel(true);
        }
        Log.d("TASTTASK", "ItemUpdateTask Start");
        itemUpdateTask = new ItemUpdateTask();
        // Not the shared serial executor: this task runs until cancelled and would hold back
        // every later execute() call, the backup copy among them.
        itemUpdateTask.executeOnExecutor(executor);
        Log.d("TASTTASK", "ItemUpdateTask CAllED!");
        try {

            // 파일매니저를 가져온다.
            storageManager = FileManager.getInstance();

            if (storageManager == null) {
                Toast.makeText(rootView.getContext(), "object is error", Toast.LENGTH_LONG).show();
                // Returning null leaves the fragment without a view when no FileManager instance
                // is available.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        listView = rootView.findViewById(R.id.listview);
        TextView titleView = rootView.findViewById(R.id.image_view_content_listview_title);

        // The adapter starts empty, so onStart sees a count of 0 and starts the first load.
        itemAdapter = new ListItemAdapter(rootView.getContext(), new ArrayList<>());
        listView.setAdapter(itemAdapter);

        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (itemUpdateTask != null) {
            itemUpdateTask.cancel(true);
        }
        if (updateTask != null) {
            updateTask.cancel(true);
			updateTask = null;
        }
    }

    /**
     * Refreshes fileList from the category right away and then starts a normal reload of
     * currentFolder, which assigns fileList again on its worker thread.
     */
    public void reloadList() {
        Log.i("storagebox.Video", "refreshListView");
        fileList = storageManager.getContents("file");
        refreshCurrent();
    }

    @SuppressLint("StaticFieldLeak")
    class UpdateListTask extends AsyncTask<Void, Void, Void> {

        private Handler progressHandler;
        private boolean isParent;
        private FileItem file = null;
        private String category = null;
        private ArrayList<ListItem> items = new ArrayList<>();

        /**
         * The context arguments are not stored; the task uses the fragment's fields directly.
         */
        public UpdateListTask(Context context, FileItem fileContent) {
            super();
            file = fileContent;
        }

        public UpdateListTask(Context context, FileItem fileContent, boolean parent) {
            super();
            isParent = parent;
            file = fileContent;
        }

        public UpdateListTask(Context context, String categoryName) {
            super();
            category = categoryName;
        }

        private void showProgress() {
            // The wait overlay stays visible until onPostExecute or the early return for a failed
            // load hides it.
            progressHandler = new Handler();
            progressHandler.post(progressRunnable);
            waitFrameLayout.setVisibility(View.VISIBLE);
        }

        // 작업이 끝날 때까지 100ms마다 자신을 다시 등록한다.
        private final Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                // onPostExecute sets progressHandler to null, so the next run neither reposts nor
                // continues the cycle.
                if (progressHandler != null) {
                    progressHandler.removeCallbacks(progressRunnable);
                    progressHandler.postDelayed(progressRunnable, 100);
                }
            }
        };

        @Override
        protected Void doInBackground(Void... args) {
            Log.i("storagebox.Video", "UpdateListTask.doInBackground START : " + (new Date()).toString());
            // Every load waits a fixed 700 ms before reading.
            SystemClock.sleep(700);
            Log.i("storagebox.Video", "UpdateListTask.doInBackground SystemClock End : " + (new Date()).toString());

            if (file == null) {
                Log.i("storagebox.Video", "UpdateListTask.doInBackground mFileContent == null / " + category);
                fileList = storageManager.getContents(category);
                Log.i("storagebox.Video", "CATEGORY FILELIST : " + category + " / " + fileList.size());
            } else {

                Log.i("storagebox.Video", "UpdateListTask.doInBackground mFileContent != null");
                if (isParent) {
                    Log.i("storagebox.Video", "UpdateListTask.doInBackground mIsParent");
                    fileList = storageManager.getParentContents(file);
                    Log.i("storagebox.Video", "PARENT FILELIST");
                } else {
                    Log.i("storagebox.Video", "UpdateListTask.doInBackground mIsParent false");
                    fileList = storageManager.getChildren(file);
                    Log.i("storagebox.Video", "FILECONTENT FILELIST");
                }
            }

            // A failure while wrapping rows sets items to null, and onPostExecute then keeps the
            // rows already shown.
            if (fileList != null) {
                Log.i("storagebox.Video", "UpdateListTask.doInBackground mContents != null / " + fileList.size());
                try {
                    for (FileItem item : fileList) {
                        ListItem listItem = new ListItem(item);
                        Log.i("storagebox.Video", "mItemsArrayList add : " + listItem.file.getFile().getAbsolutePath());
                        items.add(listItem);
                    }
                } catch (Exception e) {
                    items = null;
                }
            } else {
                Log.i("storagebox.Video", "UpdateListTask.doInBackground mContents null");
                // A null listing resets navigation to the top level while the shown rows stay.
                currentFolder = null;
            }

            Log.i("storagebox.Video", "UpdateListTask.doInBackground END : " + (new Date()).toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
			// Cleared first so refreshUi and onStart can post a new load even if the rest of this
			// method throws.
			updating = false;
            Log.i("storagebox.Video", "UpdateListTask.onPostExecute START : " + (new Date()).toString());
            progressHandler = null;
            if (itemUpdateTask != null) {
                // Queued rows from the old listing are dropped so the detail loader does not spend
                // time on rows that are about to disappear.
                itemUpdateTask.clearPending();

            }
            if (items == null) {
                waitFrameLayout.setVisibility(View.INVISIBLE);
                return;
            } else {

                // Top-level loads leave currentFolder alone. Subfolder loads set it to the first
                // entry in the unsorted result, or to the requested item when the result is empty.
                if ((file == null) && (category != null)) { //top
                    items.size();
                } else { // sub
                    if (items.size() > 0) {
                        FileItem folder = items.get(0).getFile();
                        currentFolder = folder;
                    } else {
                        currentFolder = file;
                    }
                }
            }

            SharedPreferences shared = WeStoreApp.instance.getSharedPreferences("NotificationEnv", Context.MODE_PRIVATE);
            // The ORDER_OPTION preference selects the order: 1 is name descending, 2 size
            // ascending, 3 size descending, 4 date ascending, 5 date descending, and any other
            // value name ascending.
            String option = shared.getString("ORDER_OPTION", "0");
            Comparator<ListItem> cmp = null;

            final int orderOption = Integer.parseInt(option);
            Log.d("SORT", "orderOption : " + orderOption);

            if (orderOption == 2 || orderOption == 3) {
                Log.d("SORT", "order by : data size");
                cmp = new Comparator<ListItem>() {
                    @Override
                    public int compare(ListItem item1, ListItem item2) {
                        File file1 = item1.getFile().getFile();
                        File file2 = item2.getFile().getFile();

                        long file1Size = file1.length();
                        long file2Size = file2.length();

                        try {
                            // A folder's size is its own File.length() plus the lengths of its
                            // direct children, so a nested folder adds only its own length. For
                            // example, a folder holding files of 100 and 300 bytes counts its own
                            // length plus 400.
                            if (file1.isDirectory()) {
                                File[] fileList1 = file1.listFiles();
                                for (File f : fileList1)
                                    file1Size += f.length();
                            }
                        } catch (Exception e) {
                            file1Size = file1.length();
                        }
                        try {
                            if (file2.isDirectory()) {
                                File[] fileList2 = file2.listFiles();
                                for (File f : fileList2)
                                    file2Size += f.length();
                            }
                        } catch (Exception e) {
                            file2Size = file2.length();
                        }

                        Log.d("SORT", "compare start: " + file1.getName() + " / " + file2.getName());
                        Log.d("SORT", "compare start: " + file1Size + " / " + file2Size);
                        if (file1Size > file2Size) {
                            Log.d("SORT", "compare start: " + 1);
                            return (orderOption == 2) ? 1 : -1;
                        } else if (file1Size == file2Size) {
                            Log.d("SORT", "compare start: " + 0);
                            return 0;
                        } else {
                            Log.d("SORT", "compare start: " + -1);
                            return (orderOption == 2) ? -1 : 1;
                        }
                    }
                };
            } else if (orderOption == 4 || orderOption == 5) {
                Log.d("SORT", "order by : date");
                cmp = new Comparator<ListItem>() {
                    @Override
                    public int compare(ListItem item1, ListItem item2) {
                        File file1 = item1.getFile().getFile();
                        File file2 = item2.getFile().getFile();

                        Log.d("SORT", "compare start: " + file1.getName() + " / " + file2.getName());
                        Log.d("SORT", "compare start: " + file1.lastModified() + " / " + file2.lastModified());
                        // Newer files have larger lastModified values, so option 4 puts the oldest
                        // first and option 5 the newest first.
                        long timeDiff = file1.lastModified() - file2.lastModified();

                        if (timeDiff > 0) {
                            return (orderOption == 4) ? 1 : -1;
                        } else if (timeDiff == 0) {
                            return 0;
                        } else {
                            return (orderOption == 4) ? -1 : 1;
                        }
                    }
                };
            } else {
                Log.d("SORT", "order by : name");
                cmp = new Comparator<ListItem>() {
                    @Override
                    public int compare(ListItem item1, ListItem item2) {
                        File file1 = item1.getFile().getFile();
                        File file2 = item2.getFile().getFile();
                        // String.compareTo orders by character code, so capitals sort before
                        // lowercase: Zoo comes before apple in ascending order.
                        int diff = file1.getName().compareTo(file2.getName());
                        Log.d("SORT", "compare start: " + file1.getName() + " / " + file2.getName());
                        Log.d("SORT", "compare : " + diff);
                        return (orderOption == 1) ? -diff : diff;
                    }
                };
            }

            ArrayList<ListItem> commitItems = items;
            // Sorting happens before the '..' row is added, so that row always stays first.
            Collections.sort(commitItems, cmp);
            if (commitItems.size() > 0) {
                Log.d("SORT", "BEFORE : " + commitItems.size());
                itemAdapter.items.clear();
                Log.d("SORT", "AFTER : " + commitItems.size());

                // When the first entry is in the category, the listing is the top level and gets
                // no '..' row. Otherwise the row with a null file is put at index 0.
                if (storageManager.isInCategory(commitItems.get(0).getFile())) {
                    currentFolder = null;
                } else {
                    ListItem item = new ListItem(null);
                    commitItems.add(0, item);
                }
                itemAdapter.items = commitItems;
                emptyFrameLayout.setVisibility(View.INVISIBLE);
            } else {
                // An empty top-level or category result shows the empty-state frame. An empty
                // subfolder still gets a lone '..' row so the user can go back.
                if (file == null || storageManager.isInCategory(file)) {
                    emptyFrameLayout.setVisibility(View.VISIBLE);
                } else {
                    ListItem item = new ListItem(null);
                    commitItems.add(0, item);
                    itemAdapter.items = commitItems;
                }
            }

			itemAdapter.notifyDataSetChanged();
            // Every load scrolls back to the first row.
            listView.setSelection(0);
            waitFrameLayout.setVisibility(View.INVISIBLE);
            Log.i("storagebox.Video", "UpdateListTask.onPostExecute END : " + (new Date()).toString());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so updating is already set before
            // mRootRunnable could be posted again.
            updating = true;
            Log.i("storagebox.Video", "onPreExecute");
            showProgress();
        }
    }

    @SuppressLint("StaticFieldLeak")
    class ItemUpdateTask extends AsyncTask<Void, Void, Void> {

        private Queue<ListItem> pendingItems = new LinkedList<ListItem>();
        /**
         * Created with the task in onCreateView on the main thread, so notifyRunnable runs there
         * too.
         */
        private Handler handler = new Handler();

        ItemUpdateTask() {
            super();
        }

        private final Runnable notifyRunnable = () -> this.notifyAdapter();

        private void notifyAdapter() {
            itemAdapter.notifyDataSetChanged();
        }

        public void addPending(ListItem item) {
            // Called from getView on the main thread while the worker drains the queue, hence the
            // lock on pendingItems.
            synchronized (pendingItems) {
                pendingItems.add(item);
            }
        }

        public void clearPending() {
            synchronized (pendingItems) {
                pendingItems.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            Log.i("storagebox.Video", "ItemUpdateTask.doInBackground START : " + (new Date()).toString());
            // This run drains the queue every 700 ms until it is cancelled, so rows drawn later
            // (after opening a folder or a reload) are loaded too.
            while (!isCancelled()) {
                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    break;    // cancel(true) interrupts the wait
                }
                Queue<ListItem> currentPending;
                synchronized (pendingItems) {
                    // The queue is copied and cleared under the lock so rows can keep being queued
                    // while this batch loads.
                    currentPending = new LinkedList<>(pendingItems);
                    pendingItems.clear();
                }
                Log.i("TASTTASK", "ItemUpdateTask.doInBackground item size : " + currentPending.size());
                for (ListItem item : currentPending) {
                    Log.i("storagebox.Video", "ItemUpdateTask.doInBackground item check : " + item.file.getFile().getAbsolutePath());
                    // The same row is often queued several times by repeated getView calls; the
                    // loaded flag makes it load only once.
                    if (!item.loaded) {
                        item.load();
                        // Removing the pending post first keeps at most one redraw waiting,
                        // however many rows load in a batch.
                        handler.removeCallbacks(notifyRunnable);
                        handler.post(notifyRunnable);

                    }
                }
            }
            Log.i("storagebox.Video", "ItemUpdateTask.doInBackground END : " + (new Date()).toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Rows for the list. items is replaced wholesale by UpdateListTask and deleteSelectedContents.
     */
    public class ListItemAdapter extends BaseAdapter {
        private Context context;
        public ArrayList<ListItem> items;
        /**
         * Fades a zip thumbnail from transparent to opaque over 3000 ms, slowing toward the end;
         * each row plays it once.
         */
        private Animation fadeanimation = new AlphaAnimation(0.0f, 1.0f);


        public ListItemAdapter(Context context, ArrayList<ListItem> objects) {
            fadeanimation.setInterpolator(new DecelerateInterpolator());
            fadeanimation.setDuration(3000);

            this.context = context;
            items = objects;
        }

        public void selectAll() {
            // Only rows with a file are marked and counted, so the '..' row is skipped.
            selectedCount = 0;
            for (ListItem item : items) {
                if (item.getFile() != null) {
                    item.selected = true;
                    selectedCount++;
                }
            }
        }

        public void deselectAll() {
            selectedCount = 0;
            for (ListItem item : items) {
                item.selected = false;
            }
        }

        public ListItem getSelectedItem() {
            // Returns the first marked row or null; showRenameDialog calls it only when exactly
            // one row is marked.
            ListItem listItem = null;
            for (ListItem item : items) {
                if (item.selected) {
                    listItem = item;
                    break;
                }
            }
            return listItem;
        }

        @Override
        public ListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position.
            return 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.image_view_content_listview_row, parent, false);
            }
            TextView title = convertView.findViewById(R.id.image_view_content_listview_row_label);//파일 이름
            TextView date = convertView.findViewById(R.id.image_view_content_listview_row_download_date);//파일 재생 시간
            TextView pages = convertView.findViewById(R.id.image_view_content_listview_row_pageinfo);//파일 사이즈
            TextView storage = convertView.findViewById(R.id.textView_content_listview_row_storage_state);//내장 외장
            ImageView thumbnailImage = convertView.findViewById(R.id.image_view_content_listview_row_imageview_contentstate);

            ListItem listItem = items.get(position);

            // Clears any fade left on a recycled view so it does not replay on another row.
            thumbnailImage.setAnimation(null);

            if (listItem.isFolder) // FOLDER VERSION
            {
                int folderResourceId = listItem.isExternal ? R.drawable.icon_folder_y_sd : R.drawable.icon_folder_y;
                thumbnailImage.setImageResource(folderResourceId);

            } else {
                if (listItem.getFile() != null) {
                    // A row not yet loaded is queued for ItemUpdateTask and gets a thumbnail right
                    // away. createThumbnail runs here on the main thread when none is cached, and
                    // the blank icon is shown when it returns null.
                    if (listItem.loaded == false) {
                        if (itemUpdateTask != null) {
                            itemUpdateTask.addPending(listItem);
                        }
                        Bitmap item_thumbnail = listItem.thumbnail;
                        if (item_thumbnail != null) {
                            thumbnailImage.setImageBitmap(item_thumbnail);
                        } else {
                            listItem.thumbnail = listItem.createThumbnail();
                            item_thumbnail = listItem.thumbnail;
                            if (item_thumbnail != null) {
                                thumbnailImage.setImageBitmap(item_thumbnail);
                            } else {
                                thumbnailImage.setImageResource(R.drawable.icon_book_blank);
                            }
                        }
                    } else {
						Log.i("storagebox.Video","Bitmap2 = "+listItem.thumbnail);
                        // Once loaded, a non-zip row shows its cached thumbnail or the missing
                        // icon. A zip row shows the backed-up folder icon, or else its thumbnail
                        // with a one-time fade.
                        if (listItem.isZip == false)
                        {
							Log.i("storagebox.Video","Bitmap4 = "+listItem.thumbnail);
                            Bitmap item_thumbnail = listItem.thumbnail;
                            if (item_thumbnail != null) {
                                thumbnailImage.setImageBitmap(item_thumbnail);
                            } else {
                                thumbnailImage.setImageResource(R.drawable.icon_book_missing);
                            }
                        } else {
                            if (listItem.isBackedUp) {
                                thumbnailImage.setImageResource(R.drawable.icon_folder_b);
                            } else {
                                Bitmap thumbnail = listItem.thumbnail;
                                if (thumbnail != null) {//썸네일 비트맵이 있을때.
                                    Log.i("storagebox.Video","Bitmap3 = "+thumbnail);
                                    thumbnailImage.setImageBitmap(thumbnail);
                                    if (listItem.animated == false) {
                                        thumbnailImage.startAnimation(fadeanimation);
                                        listItem.animated = true;
                                    }
                                } else {
                                    thumbnailImage.setImageResource(R.drawable.icon_book_blank);
                                }
                            }
                        }

                    }
                } else {
                    // The row with a null file is the '..' entry and gets the up-folder icon.
                    thumbnailImage.setImageResource(R.drawable.icon_folder_up);
                }
            }

            if (!listItem.isSelected()) {
                title.setTextColor(Color.BLACK);
                convertView.setBackgroundColor(Color.WHITE);
            } else {
                title.setTextColor(Color.WHITE);
                convertView.setBackgroundColor(ContextCompat.getColor(activity, R.color.item_select_bg));
            }

            title.setText(listItem.getName());

            // Storage, duration and size lines are shown only for file rows; folders and '..' hide
            // them.
            if (listItem.isFolder == false && listItem.getFile() != null) {
                storage.setVisibility(View.VISIBLE);
                storage.setText(listItem.isExternal ? getString(R.string.storage_external) : getString(R.string.storage_local));
            } else {
                storage.setVisibility(View.GONE);
            }

            if (listItem.isFolder == false && listItem.getFile() != null) {
                date.setVisibility(View.VISIBLE);
                pages.setVisibility(View.VISIBLE);
                // loadDuration may read the video's metadata on the main thread the first time a
                // row is drawn.
                date.setText(String.format("재생시간 : %s", listItem.loadDuration()));
                pages.setText(String.format("용량 : %s", listItem.getSizeText()));
            } else {
                date.setVisibility(View.GONE);
                pages.setVisibility(View.GONE);
            }
            return convertView;
        }

    }


    /**
     * Renames one FileItem from a soft-keyboard text field, then reloads the list.
     */
    public class RenameDialog extends Dialog {
        EditText nameEdit = null;
        FileItem item;

        public RenameDialog(Context context, FileItem fileContent) {
            super(context);
            item = fileContent;
        }

        private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String name = nameEdit.getText().toString();
                if (name.length() > 0) {
                    // All punctuation is stripped and .mp4 is then appended, so my.clip becomes
                    // myclip.mp4. A name that is empty after stripping renames nothing, but the
                    // dialog still closes.
                    name = name.replaceAll("\\p{Punct}", "");
                    if (name.length() > 0) {
                        if(name.endsWith(".mp4"))
                        {
                            item.rename(name);
                        }
                        else
                        {
                            item.rename(name+".mp4");
                        }
                        // The renamed item is passed with isParent true, so the reload lists the
                        // folder that contains it.
                        refreshList(item);
                    }
                }
                dismiss();
            }
            // Returning false lets the editor's default handling of the action run as well.
            return false;
        }

        private void onDialogDismiss(DialogInterface dialog) {
            // Redraws rows on dismiss, including when nothing was renamed.
            VideoListFragment.this.itemAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            setContentView(R.layout.image_view_content_listview_rename);
            nameEdit = findViewById(R.id.edittext_contentrename_editvalue);
            // Starts from the item's title with the cursor at the end.
            nameEdit.setText(item.getTitle());
            nameEdit.setSelection(nameEdit.length());
            nameEdit.setOnEditorActionListener((v, actionId, event) -> this.onEditorAction(v, actionId, event));

            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
            lpWindow.copyFrom(getWindow().getAttributes());
            lpWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(lpWindow);
            // The soft keyboard opens with the dialog.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            setOnDismissListener(dialog -> this.onDialogDismiss(dialog));
        }
    }

    /**
     * Shown for message 3; its single button sends message 6 after 100 ms, which returns to the
     * video site, and then closes the dialog.
     */
    public class EmptyHelpDialog extends Dialog {
        Button helpButton = null;

        public EmptyHelpDialog(Context context) {
            super(context);
        }

        private void onHelpButtonClick(View view) {
            if (view.getId() == R.id.button_emptyhelp_book_page) {
                VideoListFragment.this.messageHandler.sendEmptyMessageDelayed(6, 100);
                dismiss();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            setContentView(R.layout.image_view_content_listview_emptyhelp);
            helpButton = findViewById(R.id.button_emptyhelp_book_page);
            helpButton.setOnClickListener(view -> this.onHelpButtonClick(view));

            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
            lpWindow.copyFrom(getWindow().getAttributes());
            lpWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(lpWindow);
        }
    }

    /**
     * One row of the list. A null file marks the '..' row. The cheap fields are set in the
     * constructor, and load fills the rest on ItemUpdateTask's thread.
     */
    public class ListItem {

        private FileItem file;
        private String description = "";
        private Bitmap thumbnail;
        private boolean selected = false;
        private boolean isFolder = false;

        private long size;
        private boolean isZip = false;
        private String name;
        private boolean isBackedUp = false;
        private boolean loaded = false;
        private boolean animated = false;
        private boolean isExternal = false;

        public boolean isSelected() {
            return selected;
        }

        public ListItem(FileItem fileContent) {
            file = fileContent;
            if (null != file) {
                String externalPath = getContext().getExternalFilesDirs(null)[0].getPath();
                isFolder = file.getFile().isDirectory();
                // A path under the first app-specific external files directory counts as local;
                // any other path is marked external.
                isExternal = file.getFile().getAbsolutePath().startsWith(externalPath) ? false : true;
                name = file.getTitle();
            } else
                // 상위 폴더로 올라가는 항목은 file = null이며 이름을 ..로 함.
                name = "..";
        }

        /**
         * Runs on ItemUpdateTask's worker thread. When no description attribute is stored, it
         * stores the file's modified time in yyyy/MM/dd HH:mm:ss form and reads it back. loaded is
         * set even for a null file.
         */
        public void load() {
            if (null != file) {
                isFolder = file.getFile().isDirectory();
                isZip = file.getFile().getAbsolutePath().endsWith(".zip");

                description = file.getStringAttribute("description");
                if (description.length() == 0) {
                    String filedate = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())).format(new Date(file.getFile().lastModified()));
                    file.putStringAttribute("description", filedate);
                    description = file.getStringAttribute("description");
                }
            }
            loaded = true;
        }

        /**
         * Computes a play time only when description is still empty, and stores it as the
         * description attribute. Otherwise it returns the stored description unchanged; any
         * exception leaves the current value in place.
         */
        public String loadDuration() {
            try {
                if (null != file) {
                    if (file.getFile().isFile() && description.length() == 0) {
                        long videoTime = 0;
                        long hour;
                        long minute;
                        long sec;
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        Log.i("storagebox.Video", "File Path = " + file.getFile().getPath());
                        retriever.setDataSource(file.getFile().getPath());
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if(time != null)
                        {
                            videoTime = Long.parseLong(time);
                        }
                        // Milliseconds become whole seconds split into hours, minutes and seconds
                        // without zero padding. For example, 3725500 ms gives 1 : 2 : 5, and 95000
                        // ms gives 1 : 35 because a zero hour is left out.
                        videoTime = videoTime / 1000;
                        hour = videoTime / 3600;
                        minute = (videoTime - hour * 3600) / 60;
                        sec = videoTime - (hour * 3600 + minute * 60);


                        Log.i("storagebox.Video", "TIME = " + time);
                        String playTime = hour + " : " + minute + " : " + sec;
                        if (hour == 0) {
                            playTime = minute + " : " + sec;
                        }
                        file.putStringAttribute("description", playTime);
                        description = file.getStringAttribute("description");
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return description;
        }

        /**
         * Returns a MICRO_KIND frame from the video, or null for a folder, a '..' row, or any
         * failure.
         */
        public Bitmap createThumbnail() {
            Bitmap bitmap = null;
            try {

                if (null != file && file.getFile().isFile()) {
                    String videoURL = file.getFile().getPath();
                    bitmap = ThumbnailUtils.createVideoThumbnail(videoURL, MediaStore.Images.Thumbnails.MICRO_KIND);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        public FileItem getFile() {
            return file;
        }

        public String getName() {
            return name;
        }

        @SuppressLint("DefaultLocale")
        public String getSizeText() {
            String result;
			try {
				if(file != null && file.getFile().isFile())
				{
					if(size == 0)
						size = file.getFile().length();
				}
			}catch (Exception e){
				e.printStackTrace();
			}

            // Integer division truncates: 1572864 bytes shows as 1 MB, 1536 as 1 KB, and 500 as
            // 500 Bytes.
            if (size >= 1024 * 1024) {
                result = String.format("%d MB", size / 1024L / 1024L);
            } else if (size >= 1024) {
                result = String.format("%d KB", size / 1024L);
            } else {
                result = String.format("%d Bytes", size);
            }
            return result;
        }

    }

}
