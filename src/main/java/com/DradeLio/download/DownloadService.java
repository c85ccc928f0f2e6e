/*
 * Bound, sticky service that hosts a process-wide static DownloadController and provides it with
 * notifications, a foreground state, a Wi-Fi lock and a partial wake lock. Clients bind and get a
 * DownloadBinder, whose startDownload registers the controller's network receiver and queues a
 * file. onCreate creates the controller or points the existing one at the new instance, then looks
 * up startForeground and stopForeground by reflection, falling back to setForeground.
 * showNotification posts notification 1234 with the next icon in a cycle and enters the
 * foreground; stopDownload unregisters the receiver, clears the notifications and stops the
 * service.
 */
package com.DradeLio.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import util.NetworkUtil;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.storagebox.InventoryActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DownloadService extends Service {
	/**
	 * This is static and created only once; each service instance, the first and any later one,
	 * becomes its context.
	 */
	public static DownloadController downloadManager;
	   
	/**
	 * Static nested class, so it holds no service reference and reads the static controller, which
	 * onCreate has set before onBind can return the binder.
	 */
	public static class DownloadBinder extends Binder
	{
		public DownloadController getDownloadManager()
		{
			return  downloadManager;
		}
		
		public void startDownload( String contentType, final String contentId, final String contentSeq,
				final String folderName, final String fileIndex,
				final String fileName, final long fileSize, final String emergency1, final String emergency2 ) {
			// The network receiver is registered on every call, before the file is queued.
			downloadManager.registerNetworkReceiver();
			downloadManager.enqueueAndStart(contentType, contentId, contentSeq, folderName, fileIndex, fileName, fileSize, emergency1, emergency2);
		}
		

	}
	
	// Binder given to clients
	private final DownloadBinder binder = new DownloadBinder();
	private NotificationManager notificationManager = null;
	private WifiManager wifiManager = null;
	private WifiManager.WifiLock wifiLock = null;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null; 
	// Notification
	int[] notificationIcons = { R.drawable.down_0,
			R.drawable.down_1, R.drawable.down_2,
			R.drawable.down_3, R.drawable.down_4,
			R.drawable.down_5, R.drawable.down_6 };
	/**
	 * Starts at the last index, so the first notification uses down_6 and the next one wraps to
	 * down_0.
	 */
	int iconIndex = notificationIcons.length - 1;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static controller outlives service instances in the same process; a later instance
		// takes over its service field and registers its receiver again.
		if(downloadManager == null)
		{
			downloadManager = new DownloadController(DownloadService.this);
		}
		else
		{
			downloadManager.service = DownloadService.this;
			downloadManager.registerNetworkReceiver();
		}
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
		
		try {
			// A successful lookup returns early, so setForegroundMethod stays null and the old
			// path is not used; if neither API is found, creation fails with
			// IllegalStateException.
			startForegroundMethod = getClass().getMethod("startForeground", mStartForegroundSignature);
			stopForegroundMethod = getClass().getMethod("stopForeground", mStopForegroundSignature);
			return;
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			startForegroundMethod = null;
			stopForegroundMethod = null;
		}
		try {
			setForegroundMethod = getClass().getMethod("setForeground", mSetForegroundSignature);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it; the intent is not
		// read here.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	public boolean isNetworkAvailable() {
		return NetworkUtil.isNetworkAvailable( this.getApplicationContext() );
	}
	
	public void cancelAllNotifications ()
	{
		// Cancels id 1234, then every notification of the app, then leaves the foreground state.
		notificationManager.cancel(1234);
		notificationManager.cancelAll();
		stopForegroundCompat(1234);
	}
	
	public boolean isWakeLockReleased()
	{
		return wakeLock == null;
	}
	
	public boolean isWifiLockHeld ()
	{
		return wifiLock != null;
	}
	
	public void showNotification(String titleText, String contentText) {
		// The tap target opens InventoryActivity with VIEW_ID 3; CLEAR_TOP with SINGLE_TOP reuses
		// an existing instance, and NEW_TASK is needed because the start comes from a service
		// context.
		Intent i = new Intent( getApplicationContext(), InventoryActivity.class );
		i.putExtra("VIEW_ID", 3);
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE);
		Notification notification;
		NotificationCompat.Builder notiBuilder;
		// Notification channels exist from Android 8.0; creating channel "1234" again on later
		// calls does not add a second channel.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notiBuilder = new NotificationCompat.Builder(getApplicationContext());
		} else {
			NotificationChannel channel = new NotificationChannel("1234", "FILEBOX", NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
			notiBuilder = new NotificationCompat.Builder(getApplicationContext(), "1234");
		}
		// setTimeoutAfter(1000) removes the notification one second later unless it is posted
		// again.
		notiBuilder.setContentIntent(contentIntent).setVibrate(null)
				.setContentTitle(titleText).setContentText(contentText)
				.setSmallIcon(notificationIcons[iconIndex])
				.setTimeoutAfter(1000)
				.setTicker("Filebox Downloding");
		notification = notiBuilder.build();

		notificationManager.notify(1234, notification);

		startForegroundCompat(1234, notification);
		
		// Cycles through the seven icons, one step per call: index 6 wraps to 0.
		if (iconIndex == notificationIcons.length - 1)
			iconIndex = 0;
		else
			++iconIndex;
	}
	
	public void acquireWifiLock ()
	{
		// The null check means the reference-counted lock is acquired only once, so a single
		// release balances it.
		if(wifiLock == null)
		{
			wifiLock = wifiManager.createWifiLock("wifilock");
			
			wifiLock.setReferenceCounted(true);
			wifiLock.acquire();
		}
	}
	
	public void releaseWifiLock()
	{
		if(wifiLock != null)
		{
			wifiLock.release();
			wifiLock = null;
		}
	}
	
	@SuppressLint("InvalidWakeLockTag")
	public void acquireWakeLock ()
	{
		if(wakeLock == null)
		{
			// A partial wake lock keeps the CPU running while the screen is off.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,  "wakelock");
			// The timeout is 3,600,000 ms (one hour). The field stays set after expiry, so
			// isWakeLockReleased keeps returning false until releaseWakeLock runs, which then
			// skips the release of a lock the timeout already let go.
			wakeLock.acquire(1000 * 60 * 60);
		}
	}
	
	public void releaseWakeLock()
	{
		if(wakeLock != null)
		{
			// The timed acquire may already have expired, so release runs only while the lock is
			// still held.
			if (wakeLock.isHeld()) wakeLock.release();
			wakeLock = null;
		}
	}
	
	/**
	 * The argument arrays are reused across calls; the id is boxed into the first slot.
	 */
	public void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (startForegroundMethod != null) {
			startForegroundArgs[0] = Integer.valueOf(id);
			startForegroundArgs[1] = notification;
			invokeMethod(startForegroundMethod, startForegroundArgs);
			return;
		}

		// Fall back on the old API.
		setForegroundArgs[0] = Boolean.TRUE;
		invokeMethod(setForegroundMethod, setForegroundArgs);
		// setForeground takes no notification, so the old path posts it separately.
		notificationManager.notify(id, notification);
	}

	public void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (stopForegroundMethod != null) {
			// TRUE also removes the foreground notification.
			stopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(stopForegroundMethod, stopForegroundArgs);
			return;
		}

		// Fall back on the old API.
		notificationManager.cancel(id);
		setForegroundArgs[0] = Boolean.FALSE;
		invokeMethod(setForegroundMethod, setForegroundArgs);
	}

	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	private Method setForegroundMethod;

	private final Object[] startForegroundArgs = new Object[2];
	private final Object[] stopForegroundArgs = new Object[1];
	private final Object[] setForegroundArgs = new Object[1];
	
	/**
	 * Parameter types used for the reflective lookups in onCreate.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
		boolean.class};
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
		int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
		boolean.class};
	
	/**
	 * Exceptions from the reflective call are caught and dropped, so a failed foreground change is
	 * not reported.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * stopService destroys the service only once no client is still bound; the app instance serves
	 * as the Intent context.
	 */
	public void stopDownload() {
		downloadManager.unregisterNetworkReceiver();
		cancelAllNotifications();
		stopForeground(true);
		stopService(new Intent(WeStoreApp.instance,
				DownloadService.class));
	}
}
