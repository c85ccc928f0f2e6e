/*
 * Asks the user for the runtime permissions the app needs, choosing the same per-SDK lists as
 * LogoActivity. Allow requests the first ungranted permission; each grant result calls the check
 * again, so the permissions are requested one at a time until none are missing. The activity then
 * creates the device UID if FirstExecution is still set and opens VerifyActivity. Cancel shows a
 * warning toast and opens MainActivity, skipping VerifyActivity. Both paths forward the non-empty
 * push extras from the launch intent. A denial leaves the user on this screen with a toast.
 */
package com.DradeLio.appInfomation;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.webBrowser.MainActivity;

import java.util.UUID;

public class PermissionActivity extends AppCompatActivity
{

	/**
	 * Filled in onCreate and read again by onRequestPermissionsResult to continue the chain.
	 */
	String[] permissions;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);
		int sdk = Build.VERSION.SDK_INT;
		// LogoActivity.goNextScreen routes here when any entry of its matching list is ungranted.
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

		Button btnAllow = findViewById(R.id.btn_allow);
		btnAllow.setBackgroundColor(Color.parseColor("#3D61AB"));
		btnAllow.setOnClickListener((view) -> onAllowClick(view));
		Button btnCancel = findViewById(R.id.btn_cancel);
		btnCancel.setBackgroundColor(Color.parseColor("#666666"));

		// Cancel forwards the same extras as the allow path but goes to MainActivity.
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				Toast.makeText(getApplicationContext(),
						"권한 거부 시 정상적인 앱 사용이 불가능할 수 있습니다",
						Toast.LENGTH_SHORT).show();
				Intent startActivity = new Intent(PermissionActivity.this, MainActivity.class);

				Log.d("FCMTEST", "LOGO ACTIVITY FCM event_page : " + getIntent().getStringExtra("event_page"));
				Log.d("FCMTEST", "LOGO ACTIVITY FCM cont_id : " + getIntent().getStringExtra("cont_id"));
				Log.d("FCMTEST", "LOGO ACTIVITY FCM etc : " + getIntent().getStringExtra("etc"));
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
				PermissionActivity.this.startActivity(startActivity);
				PermissionActivity.this.finish();
			}
		});
	}

	private void onAllowClick(View view) {

		requestAllPermissions(permissions);
	}

	/**
	 * Requests at most one permission per call, with request code 1, then stops. On R with
	 * READ_PHONE_NUMBERS granted and WRITE_EXTERNAL_STORAGE denied, for example, only
	 * WRITE_EXTERNAL_STORAGE is asked for, and onRequestPermissionsResult comes back here for the
	 * rest.
	 */
	private void requestAllPermissions(String[] permissionList) {
		boolean allGranted = true;
		for (String perm : permissionList) {
			Log.i("PermissionActivity", "PERMISSIONLEVELCHECK REQUEST PERMISSION " + perm);
			if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{perm}, 1);  //권한 질문 날린다.
				Log.i("PermissionActivity", "Granted failed " + perm);
				allGranted = false;
				break;
			}
		}

		if (allGranted) {
			SharedPreferences sp = getSharedPreferences("NotificationEnv", MODE_PRIVATE);
			// Same first-run check as WeStoreApp.onCreate; a UID is created only while
			// FirstExecution is still true.
			if (sp.getBoolean("FirstExecution", true)) {
				SharedPreferences.Editor editor = sp.edit();
				String uid = generatePhoneUuid();
				// Setting the static lets WeStoreApp.getUidOfPhone return it without reading
				// preferences.
				WeStoreApp.uid = uid;
				Log.i("PermissionActivity", "PUSH PHONEUID : " + uid);
				if (uid != null) {
					editor.putString("UID", uid);
					editor.apply();
					editor.putBoolean("FirstExecution", false);
					// The earlier apply is queued; this commit writes the pending FirstExecution
					// flag synchronously.
					editor.commit();
				}
			}
			Intent startActivity = new Intent(this, VerifyActivity.class);

			Log.d("FCMTEST", "LOGO ACTIVITY FCM event_page : " + getIntent().getStringExtra("event_page"));
			Log.d("FCMTEST", "LOGO ACTIVITY FCM cont_id : " + getIntent().getStringExtra("cont_id"));
			Log.d("FCMTEST", "LOGO ACTIVITY FCM etc : " + getIntent().getStringExtra("etc"));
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
			finish();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The request was cancelled without a result
		if (grantResults.length == 0) {
			return;
		}
		// Only index 0 is checked, since each request asks for a single permission; on a grant the
		// chain goes on to the next missing one or proceeds.
		if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.i("PermissionActivity", "PERMISSION GRANTED : " + permissions[0] + " was " + grantResults[0]);
			requestAllPermissions(this.permissions);


		} else {
			Log.i("PermissionActivity", "PERMISSION NOT GRANTED : " + permissions[0] + " was " + grantResults[0]);
			Toast toast;
			// After a denial, a false rationale result means the system will not show the prompt
			// again, so the longer toast tells the user to grant it in the app settings.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					!shouldShowRequestPermissionRationale(permissions[0])) {
				toast = Toast.makeText(getApplicationContext(),
						"권한 거부 시 정상적인 앱 사용이 불가능할 수 있습니다\n" +
								"권한 허용 다시 보지 않기 설정이 되어 있습니다\n" +
								"애플리케이션 설정에서 수동으로 권한 허용이 필요합니다",
						Toast.LENGTH_LONG);
			} else {
				toast = Toast.makeText(getApplicationContext(),
						"권한 거부 시 정상적인 앱 사용이 불가능할 수 있습니다",
						Toast.LENGTH_SHORT);
			}
			toast.show();
		}

	}

	/**
	 * Returns a random type-4 UUID in its 36-character string form.
	 */
	public String generatePhoneUuid() {
		return UUID.randomUUID().toString();
	}
}
