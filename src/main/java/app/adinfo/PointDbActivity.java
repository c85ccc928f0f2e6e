/*
 * Activity subclass used here as a plain helper object for SQLite table work and alert dialogs.
 * Its database methods take an open SQLiteDatabase from the caller. They build statements by
 * joining table and column names into the SQL text and bind only the compared values. The dialog
 * methods show alerts whose buttons can end the process with System.exit.
 */
package app.adinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;

import logging.ErrorLog;

/**
* 
* Class   : PointDbActivity
* Comment : SQLite 테이블 처리 및 알림창 표시 Activity
* 
*/
@SuppressLint({ "SdCardPath", "SimpleDateFormat", "HandlerLeak" })
public class PointDbActivity extends Activity {

	
	String databaseDir;
	Date date;
	SimpleDateFormat dateFormat;

	AlertDialog.Builder dialogBuilder;

	public String databaseName = "ohPointAPP.db";

	public int databaseMode = MODE_PRIVATE;

	public String appPackage = "com.example.app";

	public PointDbActivity() {

		// Built from appPackage at construction, so changing appPackage later does not update it.
		databaseDir = "/data/data/" + appPackage + "/databases/";


		
		date = new Date();

		
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.format(date);

		// 메시지 수신 시 네트워크 오류 알림창 출력
		new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				String messageContent = getMessage("0030");
				showDialog(dialogBuilder, messageContent, "확인", "", "알림", "Y", "Y");
			}
		};

	}

	// Both the button and cancelling the dialog, for example with the back key, end the process
	// with status 0.
	public static void showExitDialog(Context ctx, String strMsg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);

		dialog.setTitle(strMsg).setNeutralButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int val) {
				System.exit(0);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				System.exit(0);
			}
		}).show();
	}



	// Both strings must be non-null. If either is blank, every row is deleted; otherwise only rows
	// where keyName equals keyValue. Names go into the SQL text, so they must be valid
	// identifiers.
	public void deleteRows(SQLiteDatabase db, String tablename, String keyName, String keyValue) {
		String sql = "DELETE FROM " + tablename;
		if (keyName.trim().length() > 0 && keyValue.trim().length() > 0) {
			// 조건 값은 바인딩 인자로 전달
			db.execSQL(sql + " WHERE " + keyName + " = ?", new Object[] { keyValue });
			return;
		}
		db.execSQL(sql);

	}

	// Deletes rows whose keyName time is before now minus beforeDate days; for example, "7" gives
	// datetime('now','localtime','-7 days'). Blank arguments delete every row.
	public void deleteOldRows(SQLiteDatabase db, String tablename, String keyName, String beforeDate) {
		String sql = "DELETE FROM " + tablename;
		if (keyName.trim().length() > 0 && beforeDate.trim().length() > 0) {
			// 일수는 바인딩 인자로 전달
			db.execSQL(sql + " WHERE " + keyName + " < datetime('now', 'localtime', '-' || ? || ' days') ",
					new Object[] { beforeDate });
			return;
		}
		db.execSQL(sql);
	}

	// keyValue needs at least as many entries as keyName. Each pair is logged and stored as a
	// string column, and exceptions from insert are logged, not rethrown.
	public void insertRow(SQLiteDatabase db, String tablename, String[] keyName, String[] keyValue) {
		ContentValues val = new ContentValues();

		if (keyName.length > 0) {
			for (int i = 0; i < keyName.length; i++) {
				ErrorLog.error("ohcLog", "DB_insert : " + keyName[i] + "," + keyValue[i]);
				val.put(keyName[i], keyValue[i]);
			}
		}
		try {
			db.insert(tablename, null, val);
		} catch (Exception e) {
			ErrorLog.error("ohcLog", e.toString());
		}

	}


	// The dialog cannot be cancelled. The positive button exits on flag "Y", or opens wireless
	// settings and finishes on "S". The negative button exits on "Y".
	public void showDialog(AlertDialog.Builder builder, String msg, String strPosi, String strNegi, String strTitle, final String strPosiButton, final String strNegiButton) {
		builder.setMessage(msg).setCancelable(false)
				.setPositiveButton(strPosi, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (strPosiButton == "Y") {
							System.exit(0);
						} else if (strPosiButton == "S") {
							startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
							finish();
						}
					}
				}).setNegativeButton(strNegi, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (strNegiButton == "Y") {
							System.exit(0);
						}
					}
				});
		// The title is set on the created dialog rather than on the builder.
		AlertDialog networkAlert = builder.create();
		networkAlert.setTitle(strTitle);
		networkAlert.show();

	}


	// Returns "yes" when sqlite_master lists a table of that name. Returns null when there is none
	// or when the query throws SQLException.
	public String tableExists(SQLiteDatabase db, String tablename) {
		String sql = "select name from sqlite_master" + " where type='table' and name = ?";
		String result = null;
		try {
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(tablename) });

			c.moveToFirst();
			if (c.getCount() > 0) {
				result = "";
				int i = 1;
				do {
					if (i == 1)
						result += "yes";
					i++;
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLException e) {
		}

		return result;
	}

	// 테이블 생성
	// 기본키값 idx, 하위 keyName 과 dataType
	public void createTable(SQLiteDatabase db, String tablename, String[] keyName, String[] dataType) {

		ErrorLog.error("ohcLog", "createTable : " + tablename);

		// An empty keyName creates nothing. Otherwise an autoincrement idx key is added plus one
		// column per name. For example, {"e_id"} with {"TEXT"} adds ", e_id   TEXT". dataType must
		// be at least as long as keyName.
		if (keyName.length > 0) {
			// string sql
			String sql = "CREATE TABLE IF NOT EXISTS " + tablename;
			sql += "(";
			sql += "\tidx\tINTEGER primary key autoincrement";
			for (int i = 0; i < keyName.length; i++) {
				sql += "\t, " + keyName[i] + "   " + dataType[i];
			}
			sql += ");";

			db.execSQL(sql);

			ErrorLog.error("ohcLog", "createTable return_sql: " + sql);

		}
	}

	// Fixed schema keyed by e_id; IF NOT EXISTS makes repeat calls no-ops.
	public void createInstallTable(SQLiteDatabase db) {
		// string sql
		String sql = "CREATE TABLE IF NOT EXISTS OHC_INSTALLAPP ";
		sql += "(";
		sql += "e_id TEXT primary key, package1 TEXT, usedate TEXT );";

		db.execSQL(sql);

		ErrorLog.error("ohcLog", "createTable return_sql: " + sql);
	}



	// 에러 메시지 매치
	public String getMessage(String messageCode) {
		// Unknown codes yield an empty string; only 0030 maps to a message.
		String result = "";

		// 무선네트워크 오프라인상태
		if (messageCode.equals("0030"))
			result = "무선네트워크 접속이\n원할하지 않습니다.\n" + "네트워크 상태를 확인 해주시거나.\n" + "잠시후 다시 시도해 주세요.";

		return result;
	}
}
