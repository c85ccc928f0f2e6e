/*
 * Shows a full-screen web page for a charge campaign, built from a fixed base address plus the
 * adId, uId, mId and etc2 extras from the launching screen. The page talks back through JsBridge,
 * registered as "HybridApp". From there it can launch installed apps, open links, send mail, close
 * the screen, check whether a package is installed, and read or write the local tables
 * OHC_INSTALLAPP and OHC_EVENTINFO. Each bridge call that touches the database opens the shared
 * database field itself and closes it before returning. JavaScript alert and confirm calls are
 * shown as native dialogs.
 */
package com.zalnomex.freecharge;

import app.adinfo.DatabaseManager;
import app.adinfo.PointDbActivity;
import logging.ErrorLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class OhcChargeActivity extends Activity {
	
	Context context;
	WebView webView;
	LinearLayout layout;
	ProgressDialog progressDialog;
	
	/* 로컬 디비 변수 선언 */
	PointDbActivity dbHelper = new PointDbActivity();
	/**
	 * Shared by every bridge method; it holds a usable handle only between an openDatabase call
	 * and the matching closeDatabase.
	 */
	SQLiteDatabase database;
	
	/**
	 * onCreate appends the query string to this field in place, so after startup it holds the full
	 * page address.
	 */
	String url = "https://w6.banner-host.example/charge/banner/list.do";
	
	/**
	 * Precondition: openDatabase must have run first, otherwise database is still null here.
	 */
	public void closeDatabase() {
		/* 디비 닫기 */
		database.close();
	}

	/**
	 * Each call replaces the field with a new handle for the database name and mode that dbHelper
	 * supplies.
	 */
	public void openDatabase() {
		/* 디비 열기 */
		database = openOrCreateDatabase(dbHelper.databaseName,
				dbHelper.databaseMode, null);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		Intent intent = getIntent();
		
		String adId = intent.getStringExtra("adId");
		String uId = intent.getStringExtra("uId");
		String mId = intent.getStringExtra("mId");
		String etc2 = intent.getStringExtra("etc2");
		
		// init event table
		try {
			// The event table is prepared before the page loads; a failure is only logged, so the
			// page still opens.
			DatabaseManager.initEventTable(this);
			
		} catch(Exception ex) {
			ErrorLog.error("ohcLog", ex.toString());
		}
		
		// Extras are appended without encoding, and a missing extra becomes the text "null", e.g.
		// "?adId=null&uId=...".
		url = url + "?adId=" + adId;
		url = url + "&uId=" + uId;
		url = url + "&mId=" + mId;
		url = url + "&etc2=" + etc2;
		
		ErrorLog.error("ohcLog", "eventURL : " + url);
		
		layout = new LinearLayout(this);
		LinearLayout.LayoutParams lLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		layout.setLayoutParams(lLp);
		layout.setOrientation(LinearLayout.VERTICAL);
        
		webView = new WebView(this);
		ViewGroup.LayoutParams wLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(wLp);
		
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// Only JsBridge methods marked @JavascriptInterface are callable from page scripts as
		// HybridApp.methodName(...).
		webView.addJavascriptInterface(new JsBridge(), "HybridApp");
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		
		// Together with the wide viewport setting, this scales the page to fit the screen width.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		
		layout.addView(webView);
		setContentView(layout);
		
		webView.loadUrl(url);
		
		final Activity activity = this;
		
		// proccessing when page alert
		webView.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		        // The page's alert text appears in a dialog that back cannot dismiss; the page's
		        // script waits until OK calls result.confirm(). Returning true tells WebView the
		        // alert was handled here.
		        new AlertDialog.Builder(activity)
		        .setTitle("  ")
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
		          public void onClick(DialogInterface dialog, int which) {
		            // 확인버튼 클릭 시 수행
		            result.confirm();
		          }
		        })
		        .setCancelable(false)
		        .create()
		        .show();
		 
		        return true;
		    };
		    
		    // confirm 창 띄우는 문구
		    public boolean onJsConfirm(android.webkit.WebView view, String url, String message, final JsResult result) 
		    { 
		    // OK maps to confirm() and the negative button to cancel(), so the page's confirm()
		    // returns true or false.
		    new AlertDialog.Builder(view.getContext())
		        .setTitle("  ")
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() 
		        { 
		            public void onClick(DialogInterface dialog, int which) 
		            { 
		                result.confirm(); 
		            } 
		        }) 
		        .setNegativeButton("취소", new AlertDialog.OnClickListener()
		        { 
		            public void onClick(DialogInterface dialog, int which) 
		            { 
		                result.cancel(); 
		            } 
		        }) 
		        .create().show(); 
		    return true; 
		    } 
		 
		});
		
		// proccessing when page loads
        webView.setWebViewClient(new WebViewClient(){
        	
			public void onPageFinished(WebView view, String url) {
		    	super.onPageFinished(view,  url);
		    	try {
		    		progressDialog.cancel();	
		    	} catch (Exception ex) {}
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	super.onPageStarted(view,  url, favicon);			    	
			}
		    
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    	super.onReceivedError(view, errorCode, description, failingUrl);
		    }
        });
	}
	
	/**
	 * Its methods are called from page JavaScript rather than the main thread, which is why the
	 * link-opening methods post through handler.
	 */
	private class JsBridge {
		
		/**
		 * Kept between calls, so rewardChk returns the previous answer when its scan sets nothing.
		 */
		String rewardFlag = "N";
		
		/**
		 * Created while onCreate runs on the main thread, so runnables posted to it run there.
		 */
		Handler handler = new Handler();
		
		/* 자바스크립트에서 실행 하려면 반드시 선언해 주어야한다. */
		@JavascriptInterface
		public void openApp(String package1) {
			ErrorLog.error("ohcLog", "package1 : " + package1);
			// Packages without a launch intent, including ones not installed, give null and are
			// ignored.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(package1);
			// 설치되지 않은 패키지는 실행 인텐트가 없다
			if(intent != null) startActivity(intent);
		}
		
		@JavascriptInterface
		public void windowClose() {
			ErrorLog.error("ohcLog", "window close!!");
			finish();
		}
		
		@JavascriptInterface
		public void sendMail(String mail) {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setType("plain/text");
			
			// EXTRA_EMAIL takes an array of addresses, here holding one.
			String [] tos = {mail};
			String title = "제목";
			String content = "내용";
			
			it.putExtra(Intent.EXTRA_EMAIL, tos);
			it.putExtra(Intent.EXTRA_SUBJECT, title);
			it.putExtra(Intent.EXTRA_TEXT, content);
			
			startActivity(Intent.createChooser(it, "이메일 전송"));
		}
		
		@JavascriptInterface
		public void saveInstallApp(String e_id, String package1) {
			
			// check package
			String flag = selectInstallApp(e_id);
			
			ErrorLog.error("ohcLog", "flag : " + flag);
			
			if(flag == null || "".equals(flag)) {
				
				String[] colName = {"e_id", "package1", "usedate"};
				// The timestamp text "yyyy-MM-dd HH:mm:ss" sorts the same way as SQLite datetime()
				// output, which eventInfo's date filter depends on.
				String[] colData = {e_id, package1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())};
				
				openDatabase();
				dbHelper.insertRow(database, "OHC_INSTALLAPP", colName, colData);
				closeDatabase();
			}
		}
		
		@JavascriptInterface
		public String selectInstallApp(String e_id) {
			String strQuery = "";
			String 	returnValue = "";
			
			strQuery = strQuery + " select * from OHC_INSTALLAPP ";
			// e_id is bound as a LIKE pattern, so any % or _ in it act as wildcards.
			strQuery = strQuery + " where e_id like ? ";
			
			openDatabase();
			Cursor cursor = database.rawQuery(strQuery, new String[] {String.valueOf(e_id)});
			cursor.moveToFirst();
			
			// Column 0 of each row is joined with trailing commas: two rows give "a,b,", and no
			// rows give "".
			for(int i=0; i<cursor.getCount(); i++){					
				returnValue = returnValue + cursor.getString(0).trim() + ",";
				cursor.moveToNext();
			}
			
			cursor.close();
			
			closeDatabase();
			
			return returnValue;
		}
		
		@JavascriptInterface
		public String rewardChk(String package1) {
			
			try {
				
				// A match sets "Y" and stops the scan. Every non-matching entry before a match
				// sets "N".
				List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

				for (ApplicationInfo packageInfo : packages) {
					if(packageInfo.packageName.equals(package1)) {
						rewardFlag = "Y";
						break;
					}
					// If the list is empty or the call throws, rewardFlag keeps its value from the
					// last call.
					rewardFlag = "N";
				}
				
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			
			return rewardFlag;
		}
		
		@JavascriptInterface
		public void goWebView(final String url) {
			
			// Starting the view intent happens on the main thread. A missing handler app or a bad
			// URL only prints a stack trace.
			handler.post(new Runnable() {
				public void run() {
					try {        		
		        		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        		startActivity(myIntent);
		        	} catch(Exception e) {
		        		e.printStackTrace();
		        	}
				}
			});
		}
		
		@JavascriptInterface
		public void goMarket(final String url) {
			
			handler.post(new Runnable() {
				public void run() {
		        	try {        		
		        		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        		startActivity(myIntent);
		        	} catch(Exception e) {
		        		e.printStackTrace();
		        	}
				}
			});
		}
		
		@JavascriptInterface
		public String eventInfo(String flag, String eventId, String columns) {
			
			String strQuery = "";
			String 	returnValue = "";
			
			// flag chooses one of four operations. Only "select" returns data; the others return
			// "".
			if("insert".equals(flag)) {
				
				/* 콘텐츠를 등록한다. */
				
				String[] colName = {"e_id", "action", "usedate"};
				String[] colData = {eventId, "move", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())};
				
				openDatabase();
				dbHelper.insertRow(database, "OHC_EVENTINFO", colName, colData);
				
			} else if("del1".equals(flag)) {
				/* 콘텐츠를 삭제한다. */
				
				openDatabase();
				dbHelper.deleteRows(database, "OHC_EVENTINFO", "e_id", eventId);
				
			} else if("del2".equals(flag)) {

				openDatabase();
				// Deletes rows using usedate and the argument "30", matching the 30-day window
				// that "select" reads.
				dbHelper.deleteOldRows(database, "OHC_EVENTINFO", "usedate", "30");
				
			} else if("select".equals(flag)) {
				
				strQuery = strQuery + " select * from OHC_EVENTINFO ";
				// Keeps rows newer than 30 days in local time. The comparison is done on text, so
				// it depends on usedate being stored as "yyyy-MM-dd HH:mm:ss".
				strQuery = strQuery + " where usedate > datetime('now', 'localtime', '-30 days') ";				
				
				openDatabase();
				Cursor cursor = database.rawQuery(strQuery, null);
				cursor.moveToFirst();
				
				for(int i=0; i<cursor.getCount(); i++){					
					// Joins column 1 of each row with trailing commas, in the same format as
					// selectInstallApp.
					returnValue = returnValue + cursor.getString(1).trim() + ",";
					cursor.moveToNext();
				}

				cursor.close();
			
			} else {
				/* Only allowed 'insert', 'del1', 'del2', 'select' !!! */
				return returnValue;
			}
			
			// Closes the handle opened by whichever of the four branches ran.
			closeDatabase();
			
			return returnValue;
		}
	}
	
}
