/*
 * Runs a download queue on one Handler: callers enqueue items, startPolling posts a QueueRunnable
 * that picks the current item and starts a DownloadTask for it, and a progress runnable refreshes
 * the service notification every 150 ms. The runnables, public methods and NetworkReceiver all
 * share downloadQueue, currentInfo and the idle flag. advanceCurrent drops finished or cancelled
 * items and chooses the next one. Network broadcasts resume, start or pause the queue as
 * connectivity changes.
 */
package com.DradeLio.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.DradeLio.R;

import java.io.File;
import java.util.ArrayList;

import util.NetworkUtil;

public class DownloadController {

    // Network change BroadcastReceiver
    private final NetworkReceiver networkReceiver = new NetworkReceiver();

    // Download Runnable (handler queue 사용, while 사용 X)
    private final QueueRunnable queueRunnable = new QueueRunnable();

    // Queue
    private final ArrayList<DownloadInfo> downloadQueue = new ArrayList<DownloadInfo>();
    // 취소된 Download Content 리스트
    private final ArrayList<DownloadInfo> cancelledList = new ArrayList<DownloadInfo>();

    /**
     * Wakelock, wifi lock, network checks, notifications and broadcasts all go through this
     * service.
     */
    public DownloadService service = null;
    private DownloadInfo currentInfo = null;
    /**
     * Set by every queue mutation and cleared only by consumeListChanged, so a reader sees each
     * change once.
     */
    private boolean listChanged = false; //중간에 추가 or 삭제 되는경우 Activity에 알려주기 위한

    private DownloadTask downloadTask = null;
    /**
     * True when no polling is active. QueueRunnable treats it as a stop signal, and startPolling
     * clears it.
     */
    private boolean idle = true;
    private final Handler handler = new Handler();
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once there is no current item, so the 150 ms loop ends by itself.
            if (currentInfo != null) {
                service.showNotification(currentInfo.fileContent.getTitle(), 
                                         currentInfo.getProgressText());
                // Removing before reposting keeps a single pending callback, so repeated posts
                // never stack into parallel refresh loops.
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 150);
            }
        }
    };

    public DownloadController(DownloadService downloadService) {
        service = downloadService;
        registerNetworkReceiver();
    }

    /**
     * Matches on contentId ignoring case and fileIndex exactly: "AB12","3" duplicates "ab12","3"
     * but not "AB12","03".
     */
    private boolean isDuplicate(String content_id, String file_index) {
        boolean duplicated = false;
        for (DownloadInfo params : downloadQueue) {
            if (params.contentId.equalsIgnoreCase(content_id)
            && params.fileIndex.equals(file_index)) {
                duplicated = true;
                break;
            }
        }
        return duplicated;
    }

    public void enqueue(String contentType, String content_id, String contentseq, String folder_name, 
                        String file_index, String file_name, long file_size, String emergency1, String emergency2) {
        DownloadInfo diParams = new DownloadInfo(contentType, content_id, contentseq, folder_name, 
                                                 file_index, file_name, file_size, emergency1, emergency2);
        // Duplicates are rejected before the on-disk check, so an item already queued shows only
        // the first toast. Either rejection leaves the queue untouched and starts nothing.
        if (isDuplicate(content_id, file_index)) {
            Toast.makeText(service.getApplicationContext(), file_name + "파일이 다운로드 목록에 있습니다.", Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (diParams.isSavedInFolder()) {
                Toast.makeText(service.getApplicationContext(), file_name + "파일이 폴더에 저장되어 있습니다.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                downloadQueue.add(diParams);
            }
        }
    }

    public void enqueueAndStart(String content_type, String content_id, String contentseq, String folder_name, 
                                String file_index, String file_name, long file_size, String emergency1, String emergency2) {
        enqueue(content_type, content_id, contentseq, folder_name, file_index, file_name, file_size, emergency1, emergency2);
        // If polling is already running, the QueueRunnable picks up the new item later, so only an
        // idle controller needs a kick.
        if (idle) startPolling();
    }

    public void advanceCurrent() {
        if (currentInfo != null) {
            // Any other state leaves currentInfo in place, so repeated heartbeat calls are
            // harmless while a download runs.
            if (currentInfo.getForceState() == DownloadInfo.Command.CMD_CANCEL
                || currentInfo.state == DownloadInfo.State.DOWNLOAD_FINISH) {

                Intent intent = new Intent ("com.WeStoreQC.download.SEND_BROAD_CAST");
                // The category is read before currentInfo is replaced, so the broadcast names the
                // item that just ended.
                intent.putExtra("CATEGORY", currentInfo.getContentType());

                // Purges every other cancelled item too, so nextPending cannot return one.
                removeCancelled();
                removeFromQueue(currentInfo);
                currentInfo = nextPending();
                listChanged = true;

                service.sendBroadcast(intent);
            }
        }
    }

    // 사용자의 평시 다운로드 중단/취소
    public void cancelDownload(DownloadInfo params) {
        // The flag is set first so that advanceCurrent, which only acts on cancelled or finished
        // items, removes the current item.
        params.setForceState(DownloadInfo.Command.CMD_CANCEL);
        if (params.equals(currentInfo)) {
            advanceCurrent();
            if (service.isNetworkAvailable()) {
                // Stopping and then polling cancels the old task and starts a task for the item
                // advanceCurrent selected.
                stopDownloads();
                startPolling();
            } else {
                Toast.makeText(service.getApplicationContext(), "통신 연결이 정상적이지 않습니다.", Toast.LENGTH_SHORT).show();
            }
        } else {
            removeFromQueue(params);
        }
    }

    // Download 되고 있는 Content 일시 중지
    public void pauseDownload(DownloadInfo params) {
        params.setForceState(DownloadInfo.Command.CMD_PAUSE);
        if (params.equals(currentInfo)) {
            if (service.isNetworkAvailable()) {
                Log.i("JUNEDEBUG", "checkNetworkState");
                // Cancels the task and marks the controller idle; the paused item stays in the
                // queue.
                resetDownloads();
            } else {
                Toast.makeText(service.getApplicationContext(), "통신 연결이 정상적이지 않습니다.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A paused item is skipped by nextPending, which only takes DOWNLOAD_PREPARE or
            // ERROR_STOP items.
            params.setState(DownloadInfo.State.DOWNLOAD_PAUSE, DownloadInfo.ErrorCode.DOWNLOADING_EROR);
        }
    }

    public void resumeDownload(DownloadInfo params) {
        currentInfo = params;
        if (downloadTask != null) {
            // Flag set on the running task before cancelling it.
            downloadTask.restartOnCancel = true;
            downloadTask.cancel(true);
        }
        if (service.isNetworkAvailable()) {
            // Resets this item and everything after it to DOWNLOAD_PREPARE with zero retries, then
            // restarts polling.
            resetFrom(params);
            startPolling();
        } else {
            Toast.makeText(service.getApplicationContext(), "통신 연결이 정상적이지 않습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    // Cancelled list로 이동된 Download Content Params들을 Queue에서 삭제
    public void removeCancelled() {
        cancelledList.clear();

        // Cancelled items are gathered first and removed in a second loop, because removing from
        // an ArrayList inside its for-each loop throws ConcurrentModificationException.
        for (DownloadInfo params : downloadQueue) {
            if (params.getForceState() == DownloadInfo.Command.CMD_CANCEL) {
                cancelledList.add(params);
            }
        }

        // 취소된 Download Content Params들을 Queue에서 삭제
        if (cancelledList.size() > 0) {
            for (DownloadInfo params : cancelledList) {
                downloadQueue.remove(params);
            }
            listChanged = true;
        }
        cancelledList.clear();
    }

    /**
     * Clear on read: two calls in a row with no change in between return true, then false.
     */
    public boolean consumeListChanged() { // Clear on Read
        boolean flag = listChanged;
        listChanged = false;
        return flag;
    }

    public void removeFromQueue(DownloadInfo params) {
        // listChanged is set whenever the queue is non-empty, even if params was not in it.
        if (downloadQueue.size() > 0) {
            downloadQueue.remove(params);
            listChanged = true;
        }
    }

    public void startDownload(DownloadInfo params) {
        currentInfo = params;

        if (downloadTask != null) {
            downloadTask.restartOnCancel = true;
            downloadTask.cancel(true);
        }
        if (service.isNetworkAvailable()) {
    	    // reset clears the force command and error and sets DOWNLOAD_PREPARE but keeps
    	    // retryCount, unlike resumeDownload, which also resets later items.
    	    currentInfo.reset();
            startPolling();
        } else {
            Toast.makeText(service.getApplicationContext(), "통신 연결이 정상적이지 않습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /* -----------------------------*
     * Start the actual
     * Download asynctask.
     * -----------------------------*/
    public void executeDownload(QueueRunnable callback) {
        if (currentInfo != null) {
            String contentType = currentInfo.getContentType();

            File path = NetworkUtil.getDownloadDir(service);
            // Only the exact type "book" uses the book directory; every other type uses the
            // general download directory.
            if (contentType.compareTo("book") == 0) {
                path = NetworkUtil.getBookDir(service);
            }

            Toast.makeText(service, R.string.download_start_msg, Toast.LENGTH_SHORT).show();
            // The QueueRunnable is handed to the task as its callback.
            downloadTask = new DownloadTask(callback, currentInfo, path);
            downloadTask.execute();

        } else {
            // Running out of items stops polling and asks the service to stop.
            stopDownloads();
            service.stopDownload();

        }
    }

    /* -----------------------------*
     * Reset ongoing downloads.
     * -----------------------------*/
    public void resetDownloads() {
        // remove queue processor and progress updater
        handler.removeCallbacks(queueRunnable);
        handler.removeCallbacks(progressUpdater);
        // cancel running download task
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        // No more tasks, force clean up
        if (downloadQueue.isEmpty()) {
            // Locks are released only once the queue is empty, so pausing one item keeps them for
            // the rest.
            if (service.isWifiLockHeld()) service.releaseWifiLock();
            if (!service.isWakeLockReleased()) service.releaseWakeLock();
            service.cancelAllNotifications();
        }
        service.cancelAllNotifications();
        // With idle true, a QueueRunnable that still runs only resets progress and starts nothing.
        idle = true;
    }

    /* -----------------------------*
     * Download initiation.
     * Begins the download thread
     * queue process by
     * posting a queue runnable
     * to the handler.
     * -----------------------------*/
    public void startPolling() {
        // Cleared first so the QueueRunnable posted below sees an active controller.
        idle = false;
        // Removing before posting keeps one pending callback, so calling startPolling twice does
        // not run the queue twice.
        handler.removeCallbacks(queueRunnable);
        handler.post(queueRunnable);
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);

        // Each lock is acquired only when not already held.
        if (service.isWakeLockReleased()) service.acquireWakeLock();
        if (!service.isWifiLockHeld()) service.acquireWifiLock();
    }

    /* -----------------------------*
     * Download Termination.
     * Halts the download thread.
     * Cleans up progress display
     * update thread.
     * -----------------------------*/
    public void stopDownloads() {
        // remove queue processor
        handler.removeCallbacks(queueRunnable);
        // remove progress updater
        handler.removeCallbacks(progressUpdater);

        // cancel running download task
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        // No more tasks, force clean up
        if (downloadQueue.isEmpty()) {
            if (service.isWifiLockHeld()) service.releaseWifiLock();
            if (!service.isWakeLockReleased()) service.releaseWakeLock();
            service.cancelAllNotifications();
        }

        service.cancelAllNotifications();
        // stopDownloads does exactly what resetDownloads does; cancelDownload and executeDownload
        // call this one.
        idle = true;
    }

    /*------------------------------*
     * Runnable service
     *   handles queue processing
     * Calls asyncTask if queue is not empty
     * For posting in handler Queue
     *------------------------------*/
    public class QueueRunnable implements Runnable {
        public void stop() {
            stopDownloads();
        }

        /**
         * Runs on the handler's thread and does not repost itself.
         */
        public void run() {
            // Heartbeat - check if the current item is complete/canceled.
            advanceCurrent();

            // Network loss is treated like idle: polling stops and the current item's counters go
            // back to zero.
            if (idle || !service.isNetworkAvailable()) {
                idle = true;
                // idle or no network, so reset the current item's progress
                if (currentInfo != null) {
                    currentInfo.resetProgress();
                }

            } else if (isLastRetryFailed()) {
                // The last queued item has used its retries, so nothing is started and idle stays
                // false.
                return;

            } else {
                // There are more items in queue
                if (isWaiting() || isCurrentError()) {
                    // A missing or failed current item is replaced. A queue with no
                    // DOWNLOAD_PREPARE item can yield the same failed item again.
                    currentInfo = nextPending();
                }
                executeDownload(this);
            }
        }
    }

    // 대기 중(DOWNLOAD_PREPARE)인 항목 우선, 없으면 마지막 ERROR_STOP 항목 반환
    public DownloadInfo nextPending() {
        // Returns the first DOWNLOAD_PREPARE item, or else the last ERROR_STOP item: [A
        // ERROR_STOP, B PREPARE] gives B; [A ERROR_STOP, B FINISH, C ERROR_STOP] gives C; no match
        // gives null.
        if (downloadQueue.isEmpty()) return null;

        DownloadInfo failedRun = null;
        for (DownloadInfo item : downloadQueue) {
            if (item.state == DownloadInfo.State.DOWNLOAD_PREPARE) return item;
            if (item.state == DownloadInfo.State.ERROR_STOP) failedRun = item;
        }
        return failedRun;
    }

    public boolean isCurrentError() {
        return currentInfo != null && currentInfo.state == DownloadInfo.State.ERROR_STOP;
    }

    public boolean isWaiting() {
        // True after the current item was cleared while polling remains active.
        return currentInfo == null && !idle;
    }

    public boolean isLastRetryFailed() {
        DownloadInfo lastItem = null;
        boolean failed = false;
        // The loop leaves lastItem as the queue's final element, or null for an empty queue.
        for (DownloadInfo item : downloadQueue) {
            lastItem = item;
        }
        if (lastItem != null && currentInfo != null && lastItem.equals(currentInfo)) {
            // Two is the ceiling incrementRetry allows, so this means the last item has used every
            // retry.
            if (currentInfo.state == DownloadInfo.State.ERROR_STOP && currentInfo.retryCount == 2) {
                failed = true;
            }
        }
        return failed;
    }

    // Network Broadcast Receiver (네트워크 설정 변화)
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed current item resumes as soon as the network returns, restarting from it.
            if ((currentInfo != null) && currentInfo.state == DownloadInfo.State.ERROR_STOP && service.isNetworkAvailable()) {
                resumeDownload(currentInfo);
            }
            // 최초 다운로드
            else if (service.isNetworkAvailable() && idle && (currentInfo != null) && (currentInfo.getForceState() != DownloadInfo.Command.CMD_PAUSE)) {
                // Polling restarts here only for an item the user has not paused.
                startPolling();
            }
            // 다운로드 실패
            if (!service.isNetworkAvailable() && !idle) {
                Log.d("JUNEDEBUG", "ERROR_STOP : DownloadStateBroadcast");
                currentInfo.setState(DownloadInfo.State.DOWNLOAD_PAUSE, DownloadInfo.ErrorCode.DOWNLOADING_EROR);
                Log.i("JUNEDEBUG", "Download.checkNetworkState == false");
                resetDownloads();
            }
        }
    }

    // Download Broadcast Receiver 해제
    public void unregisterNetworkReceiver()  {
        try {
            // Exceptions are swallowed; Android throws IllegalArgumentException when unregistering
            // a receiver that is not registered.
            service.unregisterReceiver(networkReceiver);
        } catch(Exception e) {
        }
    }

    // Download Broadcast Receiver 등록
    public void registerNetworkReceiver() {
        // Listens for connectivity changes and wifi on/off; both feed the same onReceive.
        IntentFilter filters = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        filters.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        try {
            service.registerReceiver(networkReceiver, filters);
        } catch(Exception e) {
        }
    }

    // 다운로드 리스트
    public ArrayList<DownloadInfo> getDownloadQueue() {
        // Returns the live list, so callers see later changes and their own edits change the
        // queue.
        return downloadQueue;
    }

    // 지정한 항목부터 Queue 끝까지 진행 상태와 재시도 횟수 초기화
    public void resetFrom(DownloadInfo params) {
        boolean inSub = false;
        for (DownloadInfo item : downloadQueue) {
            // Once the matching item is found, it and every later item are reset: for [A, B, C]
            // with B, only B and C change. If params is absent, nothing changes.
            if (item.equals(params)) inSub = true;
            if (inSub) {
                item.resetProgress();
                item.resetRetry();
            }
        }
    }
	
}
