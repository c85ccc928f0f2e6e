/*
 * Static helpers that open and close one shared database handle and create the event table on
 * first use. initEventTable checks whether the table exists, then creates the install table and
 * the event table, opening and closing the handle around each step.
 */
package app.adinfo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
* 
* Class   : DatabaseManager
* Comment : 이벤트 DB 열기/닫기 및 테이블 생성
* 
*/
public class DatabaseManager {
	static PointDbActivity helper = new PointDbActivity();
	
	/**
	 * Shared by every caller: open replaces it and close closes it, so calls must pair as open
	 * then close.
	 */
	static SQLiteDatabase database = null;
	
	
	public static void close() {
		database.close();
		
	}
	
	public static void open(Context ctx) {
		database = ctx.openOrCreateDatabase(helper.databaseName, helper.databaseMode, null);
		
	}
	
	
	/**
	* 
	* 설명: 이벤트 전용 테이블 생성
	* 
	*/
	public static void initEventTable(Context context){
		
		String tableName = "OHC_EVENTINFO";
		DatabaseManager.open(context);
		String tableExists = DatabaseManager.helper.tableExists(DatabaseManager.database, tableName);
		DatabaseManager.close();
		
		
		// null means the event table is absent; the install table is created in the same pass.
		if (tableExists == null) {
			// OHC_INSTALLAPP 테이블
			DatabaseManager.open(context);
			DatabaseManager.helper.createInstallTable(DatabaseManager.database);
			DatabaseManager.close();
			

			// 이벤트 테이블 생성
			DatabaseManager.open(context);
			String[] keyName = { "e_id", "action", "usedate" };
			String[] dataType = { "TEXT", "TEXT", "TEXT" };
			
			DatabaseManager.helper.createTable(DatabaseManager.database, tableName, keyName, dataType);
			DatabaseManager.close();
		}
	}
}
