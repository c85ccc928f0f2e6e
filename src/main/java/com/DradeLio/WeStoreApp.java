/*
 * Holds the app's process-wide state in static fields: app version, index URLs, device UID,
 * push-token fields, the current comic source and page controller, and the download-service
 * binder. onCreate saves the running version to the "NotificationEnv" preferences, builds both
 * index URLs from it, sets up the thumbnail cache, internal storage path and file manager, then
 * loads the stored UID or creates one on first run. Comic loading and comic restore each run on
 * their own worker thread, and restore reads comicSource, so a load has to be started first.
 * bindDownloadService starts DownloadService and binds to it, but the binder arrives later through
 * a connection callback.
 */
package com.DradeLio;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.DradeLio.download.DownloadService;

import app.comic.page.ArchivePageSource;
import app.comic.page.PageFlipper;
import app.download.ui.FileItem;
import app.download.ui.FileManager;
import app.download.ui.ThumbnailCache;
import util.NetworkUtil;

import java.util.UUID;

public class WeStoreApp extends Application {

	/**
	 * Set in onCreate and again in bindDownloadService; getAppVersion and getUidOfPhone read
	 * preferences through it, so they need onCreate to have run.
	 */
	public static WeStoreApp instance;
	@SuppressLint("StaticFieldLeak")
	private static ThumbnailCache thumbnailCache;
	public static String httpsIndexUrl = "";
	public static String httpIndexUrl = "";

	public static int appState;
	
	public static String appVersion = null;
	public static String fcmToken = null;
	public static String fcmTokenHash = null;
	public static String uid = null;
	// MainActivity reloads its page on resume while this is above 0.
	public static int reloadRequestCount = 0;
	// Falls back to the stored version while appVersion is not set
	public static String getAppVersion() {
		if(appVersion == null) {
			SharedPreferences sp = instance.getSharedPreferences("NotificationEnv", MODE_PRIVATE);
			return sp.getString("APP_VER", "");
		}
		else
		return appVersion;
	}

	/**
	 * Run on the worker thread that startComicLoad starts, so comicSource.load() stays off the
	 * calling thread.
	 */
	public Runnable comicLoadRunnable = new Runnable() {
		@Override
		public void run() {
			loadComicSource();
		}
	};
	/**
	 * Only one archive load runs at a time. A call is ignored while comicSource is set.
	 */
	public void startComicLoad(FileItem item) {
		if(comicSource == null) {
			// Assigned before the thread starts, so the worker sees a non-null source and later
			// calls skip the load; this class never sets it back to null.
			comicSource = new ArchivePageSource(item);
			Thread t = new Thread(comicLoadRunnable);
			t.setPriority(Thread.NORM_PRIORITY);
			t.start();
		}
	}
	public static ArchivePageSource comicSource = null;
	public static PageFlipper comicController = null;
	public static DownloadService.DownloadBinder  mDownloadBinder = null;
	public static String storagePathKey="STORAGE_PATH";
	public static String localStoragePathKey="STORAGE_PATH_LOCAL";
	public static String sdcardStoragePathKey="STORAGE_PATH_SDCARD";
	public static String internalStoragePathKey="STORAGE_PATH_INTERNAL";
	// Internal storage root, getExternalFilesDirs(null)[0]; set in onCreate before anything lists files.
	public static String internalPath = null;
	public static ServiceConnection serviceConnection = null;



	/**
	 * Binds with flags 0, meaning no BIND_AUTO_CREATE, so the bind only succeeds against a service
	 * that is already running; startService below brings it up first.
	 */
	public DownloadService.DownloadBinder bindDownloadService(){
		if(mDownloadBinder == null) {
			final WeStoreApp myApp;
			WeStoreApp.instance = this;
			myApp = WeStoreApp.instance;
			final Intent serviceIntent = new Intent(myApp, DownloadService.class);
			myApp.startService(serviceIntent);
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					Log.d("LISTDEBUG", "WeStoreApp onServiceConnected, mDownloadBinder = service");
					mDownloadBinder = (DownloadService.DownloadBinder) service;
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					Log.d("LISTDEBUG", "WeStoreApp onServiceDisconnected, mDownLoadBinder = null");
					mDownloadBinder = null;
				}
			};
			try {
				// Blocks the calling thread, waiting 100 ms before each bindService attempt until
				// one returns true.
				Thread.sleep(100);
				// Retry binding until the service accepts it
				while (!myApp.bindService(serviceIntent, serviceConnection, 0)) {
					Thread.sleep(100);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				// If the first wait is interrupted, the same retry loop runs again and logs any
				// further interrupts.
				while (!myApp.bindService(serviceIntent, serviceConnection, 0)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
				}
			}

		}
		// Called on the main thread, this is still null on the first call, because
		// onServiceConnected is delivered later on that thread.
		return mDownloadBinder;
	}

	/**
	 * Called by MainActivity where the app is set up: binds the download service.
	 */
	public void initialize() {
		bindDownloadService();
	}


	public Runnable comicRestoreRunnable = new Runnable() {
		@Override
		public void run() {
			restoreComicController();
		}
	};
	/**
	 * comicController is assigned inside the worker, so it stays null until that thread runs
	 * restoreComicController.
	 */
	public void startComicRestore() {
		if(comicController==null) {
			Thread t = new Thread(comicRestoreRunnable);
			t.setPriority(Thread.NORM_PRIORITY);
			t.start();
		}
		
	}
	
	public static ThumbnailCache getThumbnailCache() {
		return thumbnailCache;
	}
	
	private FileManager wedisk = null;
	
	/**
	 * Lazily creates the "Wedisk" FileManager; if create throws, this returns null and the next
	 * call tries again.
	 */
	public FileManager getWedisk() {
		if(wedisk==null) {
			try {
				wedisk = FileManager.create("Wedisk", getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return wedisk;
	}

	/**
	 * Requires startComicLoad to have set comicSource, since its settings are read here.
	 */
	private static void restoreComicController() {
		comicController = new PageFlipper();
		comicController.restoreSession(comicSource, comicSource.settings, 0, 2);
	}

	private static void loadComicSource() {
		comicSource.load();
	}

	public WeStoreApp() {
		new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

			}
		};
	}

	public String generateUuid() {
		return UUID.randomUUID().toString();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences sp = getSharedPreferences("NotificationEnv", MODE_PRIVATE);
		// The stored copy is rewritten only when it differs, so getAppVersion's preference
		// fallback returns the latest version that ran.
		appVersion = NetworkUtil.getAppVersion(this);
		if (!sp.getString("APP_VER", "").equals(appVersion)) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("APP_VER", appVersion);
			editor.apply();
		}
		httpsIndexUrl="https://portal.example/mobile/app_index_c.jsp?appversion="+appVersion+"&part=L";
		httpIndexUrl="http://portal.example/mobile/app_index_c.jsp?appversion="+appVersion+"&part=L";
		// Must be set before getUidOfPhone below, which reads preferences through instance when
		// uid is null.
		instance = this;
		thumbnailCache = new ThumbnailCache(this);
		// Index 0 of getExternalFilesDirs is the primary external storage location.
		internalPath = getExternalFilesDirs(null)[0].getAbsolutePath();
		getWedisk();
		// uid is still null at this point, so this returns the stored UID or an empty string; the
		// branch below then overwrites it.
		uid = getUidOfPhone();
		Log.i("WeStoreApp", "PUSH onCreate : " + uid);
		if (sp.getBoolean("FirstExecution", true))
		{
			SharedPreferences.Editor editor = sp.edit();
			uid = generateUuid();
			Log.i("WeStoreApp", "PUSH PHONEUID : " + uid);
			if (uid != null) {
				editor.putString("UID", uid);
				// commit writes synchronously, and UID is written before FirstExecution is
				// cleared, so a stop between the two commits leads to a fresh UID on the next
				// start, not a cleared flag with no UID.
				editor.commit();
				editor.putBoolean("FirstExecution", false);
				editor.commit();
			}
		}
		else{
			// "null" is the fallback string if FirstExecution is false but no UID was stored.
			uid = sp.getString("UID", "null");
		}
		Log.i("WeStoreApp", "PUSH PHONEUID : " + uid);
	}
	/**
	 * Returns the cached uid when set, otherwise the stored UID with an empty-string default;
	 * needs instance to be set.
	 */
	public static String getUidOfPhone()	{
		String svalue = uid;
		if(svalue==null)
		{
			SharedPreferences sp = instance.getSharedPreferences("NotificationEnv",MODE_PRIVATE);
			svalue= sp.getString("UID","");
		}
		Log.i("WeStoreApp", "getUidOfPhone : " + svalue);
		return svalue;
	}
}
