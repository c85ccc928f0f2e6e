/*
 * Works out the user id and ad id, then starts OhcChargeActivity with them and closes itself. uId
 * comes from the "uId" extra. When the manifest meta-data accessImei is "Y", it comes instead from
 * the device id, or the Wi-Fi MAC address if that is empty, and it is hashed before use. The
 * meta-data mId selects special cases. "adplay" takes its ad id from the adId2 extra.
 * "lpointmedia" may proceed without a uId and uses the ad id as uId. The ad id lookup and the
 * launch run in a background task.
 */
package com.zalnomex.freecharge;

import app.adinfo.DeviceInfoUtil;
import adinfo.HashUtil;
import app.adinfo.PointDbActivity;
import logging.ErrorLog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class OhcInitActivity extends Activity {
	
	Context context;
	
	String adId;
	String uId;
	String mId;
	String etc2;
	
	String adId2;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		Intent intent = getIntent();
		
		uId = intent.getStringExtra("uId");
		etc2 = intent.getStringExtra("etc2");
		
		mId = DeviceInfoUtil.getMetaData(OhcInitActivity.this, "mId");
		String accessImei = DeviceInfoUtil.getMetaData(OhcInitActivity.this, "accessImei");
		
		// adId2 is read only for adplay, and the task later puts it in place of the looked-up ad
		// id.
		if("adplay".equals(mId)) {
			adId2 = intent.getStringExtra("adId2"); //광고 식별자
		}
		
		ErrorLog.error("ohcLog", "debug mode...");
		ErrorLog.error("ohcLog", "mId : " + mId);
		ErrorLog.error("ohcLog", "accessImei : " + accessImei);
		
		if("Y".equals(accessImei)) {
			// imei check
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			uId = telephonyManager.getDeviceId();
			
			if(uId == null || "".equals(uId)) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				uId = wifiManager.getConnectionInfo().getMacAddress();
			}
		}
		
		ErrorLog.error("ohcLog", "uId : " + uId);
		
		// lpointmedia is let through without a uId because the task replaces uId with the ad id.
		if((uId == null || "".equals(uId)) && !("lpointmedia".equals(mId)) ) {
			ErrorLog.error("ohcLog", "uId is null!!");
			PointDbActivity.showExitDialog(this, "필수 파라미터 값이 존재하지 않습니다");
		} else {
			
			// uId hash
			try {
				// If hashing throws, the unhashed uId is kept and only logged.
				uId = HashUtil.hash(uId);
	        } catch (Exception e) {
	        	ErrorLog.error("ohcLog", e.toString());
	        }
	        
	        LaunchChargeTask task = new LaunchChargeTask();
	        task.execute();
		}
	}
	
	public class LaunchChargeTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			
			// The ad id lookup runs in doInBackground, off the main thread.
			adId = DeviceInfoUtil.getAdId(context);
			
			if("lpointmedia".equals(mId)) {
				// This overwrites the hashed uId, so for lpointmedia the raw ad id is passed on.
				uId = adId;
			}
			
			if("adplay".equals(mId)) {
				adId = adId2;
			}
			
			Intent intent = new Intent(OhcInitActivity.this, OhcChargeActivity.class);
     		intent.putExtra("adId", adId);
     		intent.putExtra("uId", uId);
     		intent.putExtra("mId", mId);
     		intent.putExtra("etc2", etc2);
			startActivity(intent);
			
			// Finishing here takes this screen off the back stack, so back from the charge page
			// skips it.
			finish(); // 액티비티 종료
			
			return null;
		}
	}
}
