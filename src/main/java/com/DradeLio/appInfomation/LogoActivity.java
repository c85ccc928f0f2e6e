/*
 * Splash screen that decides where the app goes next. onCreate empties the image and download
 * cache directories, asks Firebase for the push token and stores it with its MD5 hex in
 * WeStoreApp, sends a home-screen shortcut broadcast on first open, and starts a short fade-in
 * plus a background storage listing. When the fade ends, a network check either posts the step to
 * the next screen or shows a dialog offering a retry or the offline InventoryActivity. That step
 * sends the user to PermissionActivity if any required permission is missing, otherwise to
 * VerifyActivity, and carries over the launch intent's push extras.
 */
package com.DradeLio.appInfomation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import util.NetworkUtil;

import cache.CacheUtil;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.storagebox.InventoryActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import app.download.ui.FileManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LogoActivity extends Activity {
	private Handler handler;
	/**
	 * Gate for goNextScreen; set to true only in the fade-in's onAnimationEnd.
	 */
	protected boolean animationEnded = false;
    /**
     * Posted on handler by checkNetworkAndProceed.
     */
    private final Runnable nextStepTask = new Runnable() {
		@Override
		public void run() {
			goNextScreen();
		}
	}; 
    
    private void retryCheck(DialogInterface dialog, int id) {
    	checkNetworkAndProceed();
		dialog.dismiss();
    }
    
    /**
     * Does not finish this activity, so the splash stays on the back stack under
     * InventoryActivity.
     */
    private void openInventory(DialogInterface dialog, int id) {
    	try {
			Intent inventoryActivity = new Intent(LogoActivity.this,
					InventoryActivity.class);
			startActivity(inventoryActivity);
    	} catch (NullPointerException e) {
			e.printStackTrace();
    	}
    }

    private void goNextScreen() {
		// Returns early while the fade-in is still running.
		if (! animationEnded)
			return;

		
		String[] permissions;
		int sdk = Build.VERSION.SDK_INT;
		// Required permissions depend on SDK level: from R on, READ_PHONE_NUMBERS replaces
		// READ_PHONE_STATE, and from S on, WRITE_EXTERNAL_STORAGE is left out. PermissionActivity
		// builds the same three lists.
		if (sdk >= Build.VERSION_CODES.S) {
			permissions = new String[]
					{
							Manifest.permission.READ_PHONE_NUMBERS,
							Manifest.permission.READ_EXTERNAL_STORAGE
					};
		} else if (sdk >= Build.VERSION_CODES.R) {
			permissions = new String[]
					{
							Manifest.permission.READ_PHONE_NUMBERS,
						    Manifest.permission.WRITE_EXTERNAL_STORAGE,
						    Manifest.permission.READ_EXTERNAL_STORAGE
					};
		} else {
			permissions = new String[]
						{
								Manifest.permission.READ_PHONE_STATE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE
						};
		}

		Intent startActivity = null;

		boolean permisisonNotAllowed = false;
		// Below M there are no runtime checks, because permissions are granted at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Stops at the first ungranted permission; on S with only storage denied, for example,
			// the target becomes PermissionActivity.
			for (String Perm : permissions) {
				if (checkSelfPermission(Perm) != PackageManager.PERMISSION_GRANTED) {
					permisisonNotAllowed = true;
					startActivity = new Intent(this, PermissionActivity.class);
					Log.i("LogoActivity", "LOGO PERMISSION NOT GRANTED IS " + Perm);
					break;
				}
			}
			if(!permisisonNotAllowed)
				startActivity = new Intent(this, VerifyActivity.class);
		}
		else {
			startActivity = new Intent(this, VerifyActivity.class);

		}
		Log.d("FCMTEST", "LOGO ACTIVITY FCM event_page : " + getIntent().getStringExtra("event_page"));
		Log.d("FCMTEST", "LOGO ACTIVITY FCM cont_id : " + getIntent().getStringExtra("cont_id"));
		Log.d("FCMTEST", "LOGO ACTIVITY FCM etc : " + getIntent().getStringExtra("etc"));

		// Extras that are null or empty are not forwarded; each of event_page, cont_id and etc is
		// copied on its own.
		if (getIntent().getStringExtra("event_page") != null) {
			if (getIntent().getStringExtra("event_page").length() > 0) {
				startActivity.putExtra("event_page", getIntent().getStringExtra("event_page"));
			}
		}
		if (getIntent().getStringExtra("cont_id") != null) {
			if (getIntent().getStringExtra("cont_id").length() > 0) {
				startActivity.putExtra("cont_id", getIntent().getStringExtra("cont_id"));
			}
		}
		if (getIntent().getStringExtra("etc") != null) {
			if (getIntent().getStringExtra("etc").length() > 0) {
				startActivity.putExtra("etc", getIntent().getStringExtra("etc"));
			}
		}
		startActivity(startActivity);

		// Finishing here means Back from the next screen does not return to the splash.
		finish();
		
	}

    
	/**
	 * Deletes only direct children; delete() fails on non-empty subdirectories and the results are
	 * ignored. A null or non-directory argument does nothing.
	 */
	public static void deleteFilesIn(File dir) {
		if(dir!=null && dir.isDirectory())
		{
			File[] filelist = dir.listFiles();
			if(filelist != null)
			{
				for(int i = 0 ; i < filelist.length ; i++)
				{
					filelist[i].delete();
				}
			}
		}
	}
	
	public void checkNetworkAndProceed() {

		if(NetworkUtil.isNetworkAvailable(getApplicationContext())){
			// Posting instead of calling directly runs goNextScreen on a later pass of the main
			// loop.
			handler.post(nextStepTask);
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			alertDialog.setTitle("네트워크가 접속되지 않았습니다.\n보관함으로 이동하시겠습니까?");

			// The positive button re-runs this check and the negative button opens
			// InventoryActivity.
			alertDialog.setPositiveButton("새로고침",
					(dialog, which) -> retryCheck(dialog, which));

	        alertDialog.setNegativeButton("이동", (dialog, which) -> openInventory(dialog, which));
	 
	        try {
	        	alertDialog.create().show();
	        }catch(NullPointerException e){
				e.printStackTrace();
	        }
		}
	}

	/**
	 * Returns null if MD5 is unavailable.
	 */
	public String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes(StandardCharsets.UTF_8));
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest)
				hexString.append(Integer.toString((aMessageDigest & 0xFF)
						+ 0x100, 16).substring(1));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

    
   @Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Clear the cached files at startup
		File thumbDir = CacheUtil.getImageCacheDir(getApplicationContext());
		deleteFilesIn(thumbDir);

		File downDir = CacheUtil.getDownloadCacheDir(getApplicationContext());
		deleteFilesIn(downDir);

		// The listener runs asynchronously, so fcmToken and fcmTokenHash stay as they were until
		// it succeeds; a failure leaves them untouched.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							Log.w("LogoActivity", "getInstanceId failed", task.getException());
							return;
						}
						// Get new Instance ID token
						String token = task.getResult();
						String tokenhash = md5(token);

						WeStoreApp.fcmToken = token;
						WeStoreApp.fcmTokenHash = tokenhash;
						Log.d("FCMTEST", "Logo Activity token select : " + token);
					}
				});

		// Initializes analytics; the returned instance is not kept.
		FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.logo);

		//여기서 처음 실행인지 아닌 지 확인한다. SHARED PREFERENCE에는 키만 넣는다.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		//만일 처음이라면
		if (prefs.getBoolean("first_open", false) == false) {
			// Broadcasts the legacy launcher install-shortcut intent pointing back to this
			// activity, with "duplicate" false. first_open is set right after, so this happens
			// once per preference store.
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			shortcutIntent.setClassName(this, getClass().getName());
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.wedisk_app_512x512));
			intent.putExtra("duplicate", false);

			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(intent);

			//앱 키 만들었으니 다음번에 실행하지 않도록 하게
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("first_open", true);
			editor.apply();
		}

        // Created on the main thread, so posted tasks run there; it must exist before
        // onAnimationEnd uses it.
        handler = new Handler();
        
        ImageView logoImgView = findViewById(R.id.logoimg);
        AlphaAnimation aniFadeIn = new AlphaAnimation(0.0f, 1.0f);
        // A 10 ms fade means the next step starts almost immediately.
        aniFadeIn.setDuration(10);
        aniFadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			
				animationEnded = true;
				// Drops any pending nextStepTask before checkNetworkAndProceed posts a new one, so
				// a pending step is not run twice.
				handler.removeCallbacks(nextStepTask);
			
				checkNetworkAndProceed();
				
				
			}
		});
        Log.d("TEST", "Domain equal");
		logoImgView.startAnimation(aniFadeIn);

		// Runs alongside the fade and is not awaited before moving on.
		new InitStorageTask().execute();
        
    }
   
	@SuppressLint("StaticFieldLeak")
	class InitStorageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				FileManager wedisk = FileManager.create("Wedisk", getApplicationContext());
				wedisk.getContents("file");
				wedisk.getContents("book");
				wedisk.getContents("music");
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}
	}
   
}
