/*
 * Shows the download queue of a DownloadController as a list and lets the user pause, retry or
 * cancel single downloads, or select several and delete them. The controller comes from the
 * app-wide download binder when it exists, or else from DownloadService's static controller;
 * syncDownloads copies its queue into DownloadItem wrappers in the adapter, and getView binds each
 * wrapper to a freshly inflated row. A main-looper handler reposts refreshRunnable so progress is
 * redrawn while the boolean paused stays false, and the same flag serves as the back-press exit
 * window. Select mode starts only when the host calls enterSelectMode, which supplies the toolbar
 * frames and a handler; every way of leaving select mode sends empty message 0 to that handler.
 */
package app.download.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import util.NetworkUtil;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.download.DownloadController;
import com.DradeLio.download.DownloadInfo;
import com.DradeLio.download.DownloadService;
import com.DradeLio.storagebox.InventoryActivity;
import com.DradeLio.webBrowser.MainActivity;

import java.util.ArrayList;

public class DownloadFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated in onCreateView; toggleMenu uses its context to build menu entries, so the menu
     * needs onCreateView to have run first.
     */
    private View rootView;
    ListView listView = null;
    DownloadAdapter adapter = null;
    boolean loaded = false;
    /**
     * Serves two roles: while true, refreshRunnable and getView stop rescheduling the refresh, and
     * it also marks the two-second window in which a second back press exits.
     */
    boolean paused = false;
    private FragmentActivity activity;
    private TextView selectionCountText;
    /**
     * Select-mode state: selectedCount is kept in step by item taps and select-all, and is
     * recounted from the items by refreshSelectedCount during each refresh.
     */
    private boolean selectMode=false;
    private boolean allSelected=false;
    private int selectedCount = 0;
    private FrameLayout emptyFrame;
    private FrameLayout menuLayout;
    /**
     * Set by enterSelectMode; onBackPressed, deleteSelected and updateDownloadList send it message
     * 0, so they need select mode to have been entered once.
     */
    private Handler resultHandler;
    /**
     * A single Toast is reused so repeated back presses change one toast's text instead of
     * queueing new ones; the placeholder text from onCreateView is replaced before each show.
     */
    public static Toast toast;
    /**
     * Runs on the main looper. What 0 clears paused, what 1 reposts itself every 200 ms while
     * paused is false, and what 3 (sent by the second back press) runs checkNetworkOrRetry;
     * refreshRunnable and exitResetRunnable are posted here as well.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what)
            {
                case 0:
                    paused = false;
                    break;
                case 1:
                    if(paused == false)
                        handler.sendEmptyMessageDelayed(1, 200);
                    break;
                case 3:
                    checkNetworkOrRetry();
                    break;
            }
        }
    };

    /**
     * Posted 2000 ms after the first back press, so the exit window closes on its own if no second
     * press comes.
     */
    private final Runnable exitResetRunnable = () -> resetExitFlag();

    @SuppressLint("ShowToast")
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("DownloadActivity", "onCreateView");
        rootView = inflater.inflate(R.layout.content_download_listview, container, false);
        activity = getActivity();
        toast = Toast.makeText(getActivity(), "null", Toast.LENGTH_SHORT);
        ListView listView = rootView.findViewById(R.id.content_download_listview);
        emptyFrame = rootView.findViewById(R.id.emptyFrameLayout);
        // Starts empty; rows come only from syncDownloads, which runs in onResume and when the
        // controller reports a change.
        adapter = new DownloadAdapter(getActivity(), new ArrayList<DownloadItem>());
        listView.setAdapter(adapter);
        // Taps on rows do nothing outside select mode; see itemClickListener.
        listView.setOnItemClickListener(itemClickListener);
        return rootView;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Redraws the list and reposts itself after 300 ms while paused is false. getView also cancels
     * and reposts it at 500 ms, so after each redraw the next refresh lands about 500 ms after the
     * last row was built, not 300 ms.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateDownloadList();
            if(paused == false) handler.postDelayed(refreshRunnable, 300);
        }
    };

    /**
     * Wraps one DownloadInfo together with the views of the row that shows it. The view fields
     * stay null until getView binds them, which is why the show methods return early when
     * stateText is null; position is the task's queue index at the moment syncDownloads added it.
     */
    public class DownloadItem
    {
        public DownloadInfo task;
        public int position;

        public FrameLayout  sizeFrame = null;
        ProgressBar progressBar = null;
        TextView nameText = null;
        TextView stateText = null;
        TextView sizeStateText = null;
        public TextView progressText = null;
        TextView percentText = null;
        ImageView cancelButton = null;
        ImageView openButton = null;
        ImageView tryButton = null;
        ImageView pauseButton = null;
        /**
         * Select-mode flag; getView colours the row from it and countSelected counts it.
         */
        public boolean selected =false;

        public DownloadItem(int pos, DownloadInfo info)
        {
            this.position = pos;
            this.task = info;
        }

        /**
         * Stopped state: stopped text plus the retry button, so onRetryClick can restart the task.
         */
        public void showStopped()
        {
            hideStateViews();
            if(stateText == null) return;
            stateText.setText("내려받기 중지");
            stateText.setVisibility(View.VISIBLE);
            tryButton.setVisibility(View.VISIBLE);

        }

        public void showFinished()
        {
            hideStateViews();
            if(stateText == null) return;
            stateText.setText("내려받기 완료");
            stateText.setVisibility(View.VISIBLE);
        }

        /**
         * Paused state shows the same retry button as the stopped state; onRetryClick calls
         * startDownload for both.
         */
        public void showPaused()
        {
            hideStateViews();
            Log.d("JUNEDEBUG", "setViewDownloadPause start");
            if(stateText == null) return;
            stateText.setText("내려받기 일시중지");
            stateText.setVisibility(View.VISIBLE);
            tryButton.setVisibility(View.VISIBLE);
        }

        public void showPreparing()
        {
            hideStateViews();
            if(stateText == null) return;
            stateText.setText("내려받기 준비 중");
            stateText.setVisibility(View.VISIBLE);
        }

        /**
         * stateText gets its text but stays hidden from hideStateViews; the size frame, percent,
         * progress bar and pause button are what show this state.
         */
        public void showDownloading()
        {
            hideStateViews();
            if(stateText == null) return;
            stateText.setText("내려받기 중");
            sizeFrame.setVisibility(View.VISIBLE);
            percentText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
        }

        public void showDuplicate()
        {
            hideStateViews();
            stateText.setText("내려받기 취소 : 컨텐츠 파일 중복");
            stateText.setVisibility(View.VISIBLE);
        }

        /**
         * Every show method calls this first, so only the views of the chosen state remain
         * visible. One null check on stateText covers all the views, because getView sets them
         * together.
         */
        public void hideStateViews()
        {
            if(stateText == null) return;
            stateText.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            openButton.setVisibility(View.INVISIBLE);
            sizeFrame.setVisibility(View.INVISIBLE);
            percentText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            tryButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);

        }

        /**
         * Picks a view from task.state. ERROR_STOP is shown as stopped only when the forced
         * command is CMD_CANCEL; any state not matched here leaves the row as it was last drawn.
         */
        public void updateStateView()
        {
            if(task.state == DownloadInfo.State.DUPLICATION)
            {
                showDuplicate();
            } else if(task.state == DownloadInfo.State.DOWNLOAD_PREPARE)
            {
                showPreparing();
            }
            else if(task.state == DownloadInfo.State.DOWNLOADING)
            {
                showDownloading();
            }
            else if(task.state == DownloadInfo.State.DOWNLOAD_FINISH)
            {
                showFinished();
            }
            else if(task.state == DownloadInfo.State.DOWNLOAD_PAUSE)
            {
                showPaused();
            }
            else if(task.state == DownloadInfo.State.ERROR_STOP && task.getForceState() == DownloadInfo.Command.CMD_CANCEL)
            {
                showStopped();
            }
        }

        @SuppressLint("DefaultLocale")
        public void updateView()
        {
            if(nameText != null) nameText.setText(task.fileContent.getTitle());
            if(sizeStateText != null)
            {
                sizeStateText.setText(String.format("%d / %d", task.read,task.total));
                sizeStateText.setText(String.format("%s / %s", FileUtils.formatSize(task.read,"GB"),FileUtils.formatSize(task.total, "GB")));
                progressText.setText(FileUtils.formatSize(task.read,"GB"));
            }
            // percent is truncated, not rounded: 42.9 gives "42%" and a progress value of 42.
            if(percentText != null) percentText.setText(String.format("%d%%", (int) task.percent));
            if(progressBar != null) progressBar.setProgress((int) task.percent);
            if(listView != null && this.position > -1) listView.getChildAt(this.position).invalidate();
            // Runs last so the state view matches the progress values just written.
            updateStateView();
        }
    }

    /**
     * 하단 리스트뷰에 표시할 아이템 어탭터
     */
    public class DownloadAdapter extends BaseAdapter
    {
        /**
         * deleteSelected replaces this list with a new one, so code must read adapter.items each
         * time and not keep the old reference.
         */
        public ArrayList<DownloadItem> items;
        private final Context context;

        public DownloadAdapter(Context c,  ArrayList<DownloadItem> items)
        {
            context = c;
            this.items = items;
        }

        /**
         * Only sets flags; the caller must call notifyDataSetChanged to repaint, as
         * toggleAllSelection does.
         */
        public void selectAll() {
            for (DownloadItem item : this.items) {
                item.selected = true;
            }
        }

        public void deselectAll() {
            for (DownloadItem item : this.items) {
                item.selected = false;
            }
        }


        public int countSelected() {
            int count = 0;
            for (DownloadItem item : this.items) {
                if (item.selected) count++;
            }
            return count;
        }

        /**
         * The tag set in getView carries the DownloadItem. After cancelling through the
         * controller, syncDownloads drops rows whose task is gone from the queue or marked
         * CMD_CANCEL.
         */
        private void onCancelClick(View v)
        {
            DownloadItem item = (DownloadItem) v.getTag();
            item.stateText.setText("다운로드 파일 취소 중");
            if(WeStoreApp.mDownloadBinder != null)
            {
                DownloadController tasks = WeStoreApp.mDownloadBinder.getDownloadManager();
                tasks.cancelDownload(item.task);
                syncDownloads(tasks);
            }
            // Ends a pending exit window, as its reset would, and refreshes now; the refresh
            // reschedules itself because paused is false again.
            handler.removeCallbacks(exitResetRunnable);
            paused = false;
            handler.post(refreshRunnable);
        }

        /**
         * Only starts the task; the row changes on the next refresh, once the task's state has
         * changed.
         */
        private static void onRetryClick(View v)
        {
            DownloadItem item = (DownloadItem) v.getTag();
            // Without a binder the rows come from the service's controller, as in onResume.
            (WeStoreApp.mDownloadBinder != null ? WeStoreApp.mDownloadBinder.getDownloadManager() : DownloadService.downloadManager).startDownload(item.task);
        }

        /**
         * Unlike cancel, this does not restart the refresh; the running refresh shows the paused
         * state when it comes round.
         */
        private void onPauseClick(View v)
        {
            Log.i("DownloadActivity", "Pause OnClick");
            DownloadItem item = (DownloadItem) v.getTag();
            item.stateText.setText("다운로드 중지 중");
            if(WeStoreApp.mDownloadBinder != null)
            {
                DownloadController tasks = WeStoreApp.mDownloadBinder.getDownloadManager();
                tasks.pauseDownload(item.task);
                syncDownloads(tasks);
            }
        }

        @Override
        public DownloadItem getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        /**
         * A new row is inflated on every call and convertView is ignored, so the item's view
         * fields always point at the newest row, which is the one updateView writes to. The
         * pending refresh is cancelled first and reposted at the end, so building rows pushes the
         * next refresh back.
         */
        @SuppressLint("ViewHolder")
        @Override
        public View getView(int pos, View convertView, ViewGroup parent)
        {
            handler.removeCallbacks(refreshRunnable);
            DownloadItem downloadItem = items.get(pos);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View downloadListView = inflater.inflate(R.layout.content_download_listview_col, parent,false);
            downloadItem.nameText = downloadListView.findViewById(R.id.content_download_listview_col_name);
            downloadItem.stateText = downloadListView.findViewById(R.id.content_download_listview_col_DownloadStateText);
            downloadItem.sizeFrame = downloadListView.findViewById(R.id.filesize_frame);
            downloadItem.sizeStateText = downloadListView.findViewById(R.id.content_download_listview_col_filesize_state);
            downloadItem.progressText = downloadListView.findViewById(R.id.content_download_listview_col_filesize_progress);
            downloadItem.percentText = downloadListView.findViewById(R.id.content_download_listview_col_percent);
            downloadItem.progressBar = downloadListView.findViewById(R.id.content_download_listview_col_progress);
            downloadItem.cancelButton = downloadListView.findViewById(R.id.content_download_listview_button_cancel);
            downloadItem.openButton = downloadListView.findViewById(R.id.content_download_listview_button_open);
            downloadItem.tryButton = downloadListView.findViewById(R.id.content_download_listview_button_try);
            downloadItem.pauseButton = downloadListView.findViewById(R.id.content_download_listview_button_pause);
            // Each button carries its DownloadItem as its tag, so the shared click handlers can
            // find the task.
            downloadItem.cancelButton.setTag(downloadItem);
            downloadItem.openButton.setTag(downloadItem);
            downloadItem.tryButton.setTag(downloadItem);
            downloadItem.pauseButton.setTag(downloadItem);
            downloadItem.cancelButton.setOnClickListener((View v) -> {onCancelClick(v);});
            downloadItem.tryButton.setOnClickListener((View v)->{onRetryClick(v);});
            downloadItem.pauseButton.setOnClickListener((View v) ->{ onPauseClick(v);});
            // Selected rows get the highlight colour and white text; all other rows are white with
            // black text.
            if (downloadItem.selected == false) {
                downloadListView.setBackgroundColor(Color .WHITE);
                downloadItem.nameText.setTextColor(Color.BLACK);
            } else {
                downloadListView.setBackgroundColor(ContextCompat.getColor(activity, R.color.item_select_bg));
                downloadItem.nameText.setTextColor(Color.WHITE);
            }
            downloadItem.updateView();
            // No repost while paused is true, so during the back-press window the refresh stops
            // until resetExitFlag or a cancel restarts it.
            if(paused == false)  handler.postDelayed(refreshRunnable, 500);
            return downloadListView;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // onPause, onStop and onDestroy all remove the pending refresh so it does not run while
        // the fragment is off screen.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clears only the flag; the host's toolbar frames keep whatever enterSelectMode put there.
        selectMode = false;
        Log.d("LISTDEBUG", "DOWNLOADACTIVITY ONRESUME Start");

        // With neither the binder nor the service's controller there is nothing to show; the
        // adapter keeps its previous rows.
        if(WeStoreApp.mDownloadBinder == null)
        {
            Log.d("LISTDEBUG", "WeStoreApp.mDownloadBinder == null");
            if(DownloadService.downloadManager == null)
            {
                Log.d("LISTDEBUG", "DownloadService.downloadManager == null");
                return;
            }
        }

        DownloadController tasks = null;
        // Falls back to the service's static controller and asks the app to bind the service, so
        // later calls can use the binder.
        if(WeStoreApp.mDownloadBinder == null && DownloadService.downloadManager != null)
        {
            Log.d("LISTDEBUG", "use DownloadService.downloadManager");
            tasks = DownloadService.downloadManager;
            WeStoreApp.instance.bindDownloadService();
        }
        else
        {
            Log.d("LISTDEBUG", "use WeStoreApp.mDownloadBinder.getDownloadManager()");
            tasks = WeStoreApp.mDownloadBinder.getDownloadManager();
        }

        if(tasks != null)
        {
            Log.d("LISTDEBUG", "download != null");
            syncDownloads(tasks);
            // The refresh loop starts only when the queue holds something; an empty queue is
            // synced once and then left alone.
            if(tasks.getDownloadQueue().size() > 0)
            {
                handler.removeCallbacks(refreshRunnable);
                handler.post(refreshRunnable);
            }
        }
        else
        {
            Log.d("LISTDEBUG", "WeStoreApp.mDownloadBinder.getDownloadManager() == null");
        }
        Log.d("LISTDEBUG", "DOWNLOADACTIVITY ONRESUME : " + adapter.items.size());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public View getView()
    {
        return super.getView();
    }

    /**
     * 현재 백버튼 핸들링
     */
    public void onBackPressed() {
        if (selectMode) {
            if (selectedCount > 0) {
                adapter.deselectAll();

            } else {
                resultHandler.sendEmptyMessage(0);
                selectMode = false;
            }
        } else if(getActivity()!=null) {
            if(paused == false)
            {
                // Setting paused also stops the list refresh until the window ends.
                paused = true;
                toast.setText(R.string.backkey_exitmsg);
                toast.show();
                handler.postDelayed(exitResetRunnable,2000);
            }
            else
            {
                paused = false;
                handler.removeCallbacks(exitResetRunnable);
                // The exit path runs through handler message 3 after 100 ms; the calling thread
                // then blocks for 1000 ms.
                Message exit = Message.obtain(handler, 3);
                handler.sendMessageDelayed(exit, 100);
                SystemClock.sleep(1000);
            }
        }
    }

    /**
     * With a network connection it opens MainActivity and finishes the host. Without one it asks
     * the user to either check again (which calls this method again) or quit the app.
     */
    public void checkNetworkOrRetry()
    {
        if(NetworkUtil.isNetworkAvailable(activity))
        {
            startActivity(new Intent(getActivity(), MainActivity.class));
            activity.finish();
        }
        else
        {
            AlertDialog.Builder builder =  new AlertDialog.Builder(activity);
            builder.setTitle("네트워크가 접속되지 않았습니다. \n보관함을 종료하시겠습니까?");
            builder.setPositiveButton("새로고침", (dialog, which) -> {onRefreshClicked(dialog, which);});
            builder.setNegativeButton("종료", (dialog, which) -> {exitApp(dialog, which);});

            // Exceptions from showing the dialog are caught and ignored, so a failed show leaves
            // the screen unchanged.
            try
            {
                builder.create().show();
            } catch(Exception e)
            {
            }
        }

    }

    private void onRefreshClicked(DialogInterface arg0, int arg1)
    {
        checkNetworkOrRetry();
    }

    /**
     * Moves the task to the back, finishes the activity and kills this process; a
     * NullPointerException, such as when activity is null, is caught and the app stays open.
     */
    private void exitApp(DialogInterface arg0, int arg1)
    {

        try {
            activity.moveTaskToBack(true);
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }catch (NullPointerException e){

        }

    }

    /**
     * 선택 모드에서 항목을 누르면 선택 상태를 바꿈
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        @SuppressLint("DefaultLocale")
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectMode == false) {
                return;
            }

            DownloadItem item = adapter.getItem(position);

            if(item.selected) {
                item.selected = false;
                selectedCount--;
            } else {
                item.selected = true;
                selectedCount++;
            }
            if (selectionCountText != null) {
                selectionCountText.setText(String.format("%d개 선택", selectedCount));
            }
            adapter.notifyDataSetChanged();
        }
    };


    /**
     * Ends the exit window and restarts the refresh, which stopped reposting while paused was
     * true.
     */
    private void resetExitFlag() {
        paused = false;
        handler.postDelayed(refreshRunnable, 200);
    }
    /**
     *	선택한 항목의 다운로드를 취소하고 목록에서 제거
     */
    private void deleteSelected(DialogInterface dialog, int which) {
        handler.removeCallbacks(refreshRunnable);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        handler.removeCallbacks(refreshRunnable);

        ArrayList<DownloadItem> itemsNew = (ArrayList<DownloadItem>) adapter.items.clone();

        for(DownloadItem item : adapter.items) {
            if(item.selected) {

                // Marking the task CMD_CANCEL before cancelling also keeps syncDownloads from
                // adding it back, even when no binder is present to cancel it.
                item.task.setForceState(DownloadInfo.Command.CMD_CANCEL);
                itemsNew.remove(item);

                DownloadService.DownloadBinder instance = WeStoreApp.mDownloadBinder;
                if(instance!=null) {
                    instance.getDownloadManager().cancelDownload(item.task);
                }
            }
        }
        
        adapter.items = itemsNew;

        handler.post(refreshRunnable);
        // Sends 0 to resultHandler once the list has been replaced, and leaves select mode with it.
        resultHandler.sendEmptyMessage(0);
        selectMode = false;
    }
    /**
     * Counts selected items directly; with none selected nothing happens, so the dialog appears
     * only when something can be deleted.
     */
    private void confirmDelete() {
        int count = 0;
        for (int i = 0; i < adapter.items.size(); i++) {
            if (adapter.items.get(i).selected) count++;
        }
        if (count > 0) {
            new AlertDialog.Builder(getActivity()).setTitle("선택한 컨텐츠를 삭제 하시겠습니까?").setPositiveButton("확인", (dialog, which) -> {deleteSelected(dialog, which); } ).setNegativeButton("취소", null).create().show();

        }

    }


    /**
     * Recounts from the items and needs selectionCountText, so enterSelectMode must have run.
     */
    @SuppressLint("DefaultLocale")
    private int refreshSelectedCount() {
        selectedCount = adapter.countSelected();
        selectionCountText.setText(String.format("%d개 선택", selectedCount));
        return selectedCount;
    }

    /**
     * Returns without effect before onCreateView has set activity. Replaces the contents of
     * topFrame with the selection toolbar and the contents of subFrame with the select-all bar,
     * and keeps frameLayout as the popup menu. That frame must contain menuItemLayout for
     * toggleMenu to work.
     */
    @SuppressLint({"InflateParams", "DefaultLocale"})
    public void enterSelectMode(FrameLayout topFrame, FrameLayout subFrame, FrameLayout frameLayout, Handler exitHandler) {
        if (activity == null) return;
        selectMode = true;
        allSelected=false;
        selectedCount = 0;
        resultHandler = exitHandler;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rename and move are hidden, so only delete and the menu remain usable in this toolbar.
        View topFrameView = inflater.inflate(R.layout.book_shelf_top_frame_layout, null);
        //편집 선택할 부분의 이미지 및 텍스트 숨김/
        topFrameView.findViewById(R.id.renameImageView).setVisibility(View.INVISIBLE);
        topFrameView.findViewById(R.id.itemrename).setVisibility(View.INVISIBLE);
        topFrameView.findViewById(R.id.filemoveImageView).setVisibility(View.GONE);
        topFrameView.findViewById(R.id.itemfilemove).setVisibility(View.GONE);
        //왼쪽 텍스트 뷰 초기화/
        selectionCountText = topFrameView.findViewById(R.id.itemText);
        selectionCountText.setText(String.format("%d개 선택", selectedCount));
        //왼쪽 취소 버튼/
        topFrameView.findViewById(R.id.titleLayout).setOnClickListener((View view) -> {onTitleClick(view);});
        //삭제버튼/
        topFrameView.findViewById(R.id.removeImageView).setOnClickListener((View view) -> {onRemoveClick(view);});
        //메뉴버튼/
        topFrameView.findViewById(R.id.menuImageView).setOnClickListener((View view) ->{ onMenuClick(view);});


        //storagePlaylistGo 부분도 숨김/
        LinearLayout playlistGoLayout = topFrameView.findViewById(R.id.storagePlaylistGo);
        playlistGoLayout.setVisibility(View.INVISIBLE);

        // removeAllViews first, so entering select mode again does not stack a second toolbar.
        topFrame.removeAllViews();
        topFrame.addView(topFrameView);

        // 하단 전체선택 영역
        View subFrameView = inflater.inflate(R.layout.book_shelf_sub_frame_layout, null);
        LinearLayout allSelectButton = subFrameView.findViewById(R.id.allSelectLayout);
        allSelectButton.setOnClickListener((View view) -> {onAllSelectClick(view);});
        subFrame.removeAllViews();
        subFrame.addView(subFrameView);
        menuLayout = frameLayout;
    }

    /**
     * The title area acts as the back key, so it follows the same clear-then-leave steps.
     */
    private void onTitleClick(View view){
        onBackPressed();
    }
    private void onRemoveClick(View view){
        confirmDelete();
    }
    private void onMenuClick(View view){
         toggleMenu();
     }

    /**
     * 	편집페이지 하단의 전체선택을 눌렀을 때
     **/
    private void onAllSelectClick(View view){
        toggleAllSelection();
    }




    /**
     * Toggles the popup. Each time it opens, its list is rebuilt with a single delete entry, so
     * opening it repeatedly never adds duplicates.
     */
    private void toggleMenu() {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.INVISIBLE);
        } else {
            TextView textView;
            // k is dpToPx of 1 at the screen's density; the text size and padding below are
            // multiples of it.
            int k = NetworkUtil.dpToPx(1, activity.getResources().getDisplayMetrics().density);
            LinearLayout itemLayout = menuLayout.findViewById(R.id.menuItemLayout);
            menuLayout.setVisibility(View.VISIBLE);
            itemLayout.removeAllViews();
            textView = new TextView(rootView.getContext());
            textView.setTextColor(ContextCompat.getColor(activity, R.color.list_font_color));
            textView.setText("삭제");
            textView.setTextSize(6*k);
            textView.setPadding(5*k, 5*k, 5*k, 5*k);
            textView.setOnClickListener((View v) ->{ onDeleteMenuItemClick(v);});
            itemLayout.addView(textView);
        }
    }


    /**
     * 전체선택
     * */
    @SuppressLint("DefaultLocale")
    private void toggleAllSelection() {
        // allSelected only flips here and is reset in enterSelectMode. The count is set to either
        // every item or zero.
        selectedCount = 0;
        if (allSelected) {
            adapter.deselectAll();
            allSelected = false;
            selectedCount = 0;
        } else {
            adapter.selectAll();
            allSelected = true;
            selectedCount = adapter.getCount();
        }
        if (selectionCountText != null) {
            selectionCountText.setText(String.format("%d개 선택", selectedCount));
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * 메뉴의 삭제 항목을 눌렀을 때
     * @param v
     */
    private void onDeleteMenuItemClick(View v) {
        confirmDelete();
        menuLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Compares by reference, so a row matches only the exact DownloadInfo object held in the
     * queue.
     */
    private boolean containsDownload(DownloadInfo task)
    {
        for(DownloadItem downloadItem : adapter.items)
        {
            if(downloadItem.task == task)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Two passes. First it adds every queued task that is not cancelled and has no row yet, using
     * its queue index as position. Then it removes rows whose task has left the queue, has
     * finished or is cancelled. For a queue [A finished, B, C cancelled] and no rows, A and B are
     * added, then A is removed, leaving only B.
     */
    private void syncDownloads(DownloadController tasks)
    {
        for(int i = 0; i < tasks.getDownloadQueue().size() ; i++)
        {
            DownloadInfo task = tasks.getDownloadQueue().get(i);

            if(task.getForceState() != DownloadInfo.Command.CMD_CANCEL && containsDownload(task) == false)
            {
                adapter.items.add(new DownloadItem(i, task));
            }
        }

        // Loops over a clone because rows are removed from adapter.items inside the loop.
        for(DownloadItem downloadItem : (ArrayList<DownloadItem>) adapter.items.clone())
        {
            if(tasks.getDownloadQueue().indexOf(downloadItem.task) == -1 || (downloadItem.task.state == DownloadInfo.State.DOWNLOAD_FINISH || downloadItem.task.getForceState() == DownloadInfo.Command.CMD_CANCEL))
            {
                adapter.items.remove(downloadItem);
            }
        }

        // The empty placeholder depends on the queue size, not on how many rows remain.
        emptyFrame.setVisibility(tasks.getDownloadQueue().size() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Called from refreshRunnable. It resyncs only when the controller's consumeListChanged
     * returns true; otherwise it just redraws so that progress moves.
     */
    public void updateDownloadList()
    {
        DownloadService.DownloadBinder instance = WeStoreApp.mDownloadBinder;
        DownloadController tasks;

        // Without a binder, the service's controller is used as in onResume; with neither, the
        // list is cleared and shown as empty.
        if(instance == null && DownloadService.downloadManager == null)
        {
            adapter.items.clear();
            adapter.notifyDataSetChanged();
            emptyFrame.setVisibility(View.VISIBLE);
            return;
        }

        tasks = instance != null ? instance.getDownloadManager() : DownloadService.downloadManager;
        if(loaded == false) {
            loaded = true;
        }
        if(tasks.consumeListChanged() == true)
        {
            syncDownloads(tasks);
            adapter.notifyDataSetChanged();

            // Casts the host to InventoryActivity, so the fragment must be hosted by one; its
            // pending and after tasks are posted each time the list changes.
            InventoryActivity inventoryActivity = (InventoryActivity) getActivity();
            if(inventoryActivity!=null) {
                new Handler().post(inventoryActivity.getPendingTask());
                new Handler().post(inventoryActivity.getAfterTask());
            }
        } else {
            adapter.notifyDataSetChanged();
        }

        // Leaves select mode on its own once nothing is selected and the list is empty; in select
        // mode refreshSelectedCount recounts on every refresh.
        if (selectMode && refreshSelectedCount() == 0 && adapter.items.size() == 0) {
            resultHandler.sendEmptyMessage(0);
            selectMode = false;
        }

    }


    /**
     * Item 11 opens MainActivity and finishes the host, and item 10 asks to delete the selection.
     * Both return false, so the host's own handling still runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case 11:

                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();

                break;
            case 10:
                confirmDelete();
                break;
        }

        return false;
    }
}
