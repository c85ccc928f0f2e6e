/*
 * Runs a startup check and then hands off to MainActivity. passesIntegrityCheck combines a
 * build-tag check, a SuperUser-file check, a shell check and an installer check. onCreate forwards
 * the incoming event_page, cont_id and etc extras whichever way the check goes. On the first
 * launch only, tracked by the scoped_check flag, it clears the APPINFO preferences and calls
 * checkStorage. On legacy external storage, checkStorage starts CopyFileTask to move the public
 * Wedisk folder into the app's own external files folder. moveFiles walks that tree recursively in
 * sortFiles order and records any failure in the static copyError, which onCreate reads
 * afterwards.
 */
package com.DradeLio.appInfomation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.DradeLio.webBrowser.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class VerifyActivity extends Activity {

	/**
	 * These are the sortType codes passed to sortFiles and compareFiles. Any other value leaves
	 * both strings in compareFiles empty, so every pair compares equal.
	 */
	public int sortByName = 0;
	public int sortByDate = 1;
	
	/**
	 * moveFiles sets this to true on any mkdir or rename failure. onCreate reads it right after
	 * checkStorage returns, while the move started there may still be running on the task's
	 * background thread.
	 */
	static boolean copyError;
	
	/**
	 * Builds one string per file and compares them with String.compareTo. Date order is therefore
	 * the text order of the lastModified millisecond values. For two values with the same digit
	 * count, such as 1700000000000 and 1700000000500, the earlier one sorts first.
	 */
	private int compareFiles(int sortType, Object o1, Object o2) {
		String file1String = "";
		String file2String = "";
		
		if (sortType == sortByName) {
			file1String = ((File) o1).getName();
			file2String = ((File) o2).getName();
		} else if (sortType == sortByDate) {
			file1String = (((File) o1).lastModified()) + "";
			file2String = (((File) o2).lastModified()) + "";
		}
		return file1String.compareTo(file2String);
	}
	/**
	 * Moves the old public Wedisk tree off the UI thread. The File[] arguments are ignored, which
	 * is why checkStorage passes an empty array.
	 */
	class CopyFileTask extends AsyncTask<File[], Integer, File> {

		@Override
		protected File doInBackground(File[]... files) {
			// Index 0 of getExternalFilesDirs is the primary external volume. These are the same
			// source and target paths that checkStorage has already checked and created.
			String savePhotoPath=getApplicationContext().getExternalFilesDirs(null)[0].getPath()+ "/Wedisk";  //새 저장 경로
			File mainDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Wedisk");
			File destinationDirectory = new File(savePhotoPath);
			
			//파일 옮기기 
			moveFiles(mainDirectory, destinationDirectory);
			
			return null;
		}
		@Override
		protected void onPreExecute() {
			Log.i("VerifyActivity","CopyFile AsyncTask Start");
		}

		@Override
		protected void onPostExecute(File result)   {
			Log.i("VerifyActivity","CopyFile AsyncTask End");
		}
		
	}
	/**
	 * Recurses depth first. Each subdirectory is recreated under targetDirectory, or reused if
	 * present, and then filled; plain files are moved with renameTo. A failure sets copyError and
	 * the walk carries on with the next entry. A null listFiles result, for a missing or
	 * unreadable source, does nothing. Source directories themselves are not removed here.
	 */
	public void moveFiles(File srcDirectory, File targetDirectory) {
		File[] flist = srcDirectory.listFiles();
		if (flist != null) {
			// Entries are handled in the order compareFiles gives for lastModified.
			flist = sortFiles(flist, sortByDate);

			File nextDirectory = null;

			for (File cpFile : flist) {
				nextDirectory = new File(targetDirectory.getAbsolutePath()
						+ File.separator + cpFile.getName());
				Log.d("VerifyActivity", "fileCopy] Move Start : "
						+ cpFile.getAbsolutePath());
				if (cpFile.isDirectory()) {
					// exists() is tested first so that a folder left by an earlier run is reused
					// rather than counted as a mkdir failure.
					if (nextDirectory.exists() || nextDirectory.mkdir()) {
						moveFiles(cpFile, nextDirectory);
					} else {
						Log.d("VerifyActivity", "fileCopy] Temp Folder mkdir fail : "
								+ nextDirectory.getAbsolutePath());
						copyError = true;
					}
				} else {
					Log.d("VerifyActivity",
							"fileCopy] Move Try : " + cpFile.getAbsolutePath()
									+ " -> " + nextDirectory.getAbsolutePath());
					// renameTo signals failure by returning false rather than throwing, so this
					// boolean is the only error signal for a file.
					if (cpFile.renameTo(nextDirectory) == false) {
						Log.d("VerifyActivity", 
								"fileCopy] Rename Error : "
										+ cpFile.getAbsolutePath() + " -> "
										+ nextDirectory.getAbsolutePath());
						copyError = true;
					}
				}
			}
		}
	}

	/**
	 * Both checks must pass, and checkPlayStoreInstaller runs only if checkOs has passed.
	 */
	public boolean passesIntegrityCheck() {
		if (!checkOs())
			return false;
		if (!checkPlayStoreInstaller())
			return false;
		return true;
	}

	public boolean checkKernelTags() { // 루팅감지 1 : 테스트키 사용 감지
		Log.d("VerifyActivity", "ismsKernelCheck Start");
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys")) {
			Log.d("VerifyActivity", "ismsKernelCheck Kernel Build Tag Check Fail");
			return false;
		}
		Log.d("VerifyActivity", "ismsKernelCheck Kernel Build Tag Check Success");
		return true;
	}

	public boolean checkRootingFiles() { // 루팅감지 2: 슈퍼유저 파일 존재 확인
		Log.d("VerifyActivity", "ismsRootingCheck Start");
		final File file = new File("/system/app/SuperUser.apk");
		if (file.exists()) {
			Log.d("VerifyActivity", "ismsRootingCheck SuperUser Found, Check Fail");
			return false;
		}
		Log.d("VerifyActivity", "ismsRootingCheck SuperUser Not Found, Check Success");
		return true;
	}

	/**
	 * Passes only when exec cannot start /system/xbin/which at all and throws IOException. If
	 * which starts, the check fails whether or not it finds su.
	 */
	public boolean checkShellSu() { // 루팅감지 3: 쉘 파일 존재 확인
		Log.d("VerifyActivity", "ismsShellCheck Start");
		return executeShell("/system/xbin/which su");
	}

	/**
	 * Only whether the process starts is tested. If exec throws IOException the check passes and
	 * returns true. A started process returns false whatever its output or exit status; it is
	 * destroyed at once, which closes its pipes.
	 */
	public boolean executeShell(String command) {
		try {
			Log.d("TAG", "ismsShellExecute : " + command);
			Runtime.getRuntime().exec(command).destroy();
			Log.d("VerifyActivity", "ismsShellExecute check fail : " + command);
			return false;
		} catch (IOException e) {
			Log.d("VerifyActivity", "ismsShellExecute check ok : " + command);
			return true;
		}
	}

	/**
	 * The && chain stops at the first failing check, so later checks and their logs are skipped.
	 */
	public boolean checkOs() {
		Log.d("VerifyActivity", "osCheck Start");
		if (checkKernelTags() && checkRootingFiles() && checkShellSu()) {
			Log.d("VerifyActivity", "osCheck KernelCheck / RootingCheck / ShellCheck OK");
			return true;
		}
		Log.d("VerifyActivity", "osCheck Fail");
		return false;
	}

	/**
	 * A null installer name counts as a pass. Otherwise the name must start with one of the two
	 * listed package prefixes.
	 */
	public boolean checkPlayStoreInstaller() { // 설치경로 체크
		Log.d("VerifyActivity", "playstoreCheck Start");
		final String installer = getApplicationContext().getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName()); // 설치경로
		boolean installerCheck = false;

		if (installer != null) {
			if (installer.startsWith("com.android.vending")
					|| installer.startsWith("com.google.android.packageinstaller"))
				installerCheck = true;			
		} else {
			installerCheck = true;
		}
		Log.d("VerifyActivity", "playstoreCheck installerCheck : " + installerCheck + "/" + installer);
		return installerCheck;
	}

	/**
	 * Sorts the given array in place and returns that same array.
	 */
	public File[] sortFiles(File[] fileList, final int sortType) {
		Arrays.sort(fileList, (o1, o2) -> compareFiles(sortType, o1, o2));
		return fileList;
	}
	
	/**
	 * Returns false only when the new folder cannot be created; every other path returns true.
	 * That includes the case where the move was merely started, since CopyFileTask runs
	 * asynchronously. Below API 29 storage is always treated as legacy.
	 */
	public boolean checkStorage() {
		Log.d("VerifyActivity", "storageCheck Start");
		boolean isLegacyStorage = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10이상
			Log.d("VerifyActivity", "SDK LEVEL >= 29");
			isLegacyStorage = Environment.isExternalStorageLegacy();
		} 

		Log.d("VerifyActivity", "storageCheck ExternalStorageLegacy : " + isLegacyStorage);
		if (isLegacyStorage) { // 기존에 설치된 경로 있으면 백업 필요함.
			String appDataPath = getApplicationContext().getExternalFilesDirs(null)[0].getPath() + "/Wedisk";
			
			
			File saveDataDirectory = new File( appDataPath);
			Log.d("VerifyActivity", "storageCheck new Savedata Exist : " + saveDataDirectory.exists());

			// 예전 저장 경로를 가져옴 (외부 공용 저장소)
			File oldDataDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Wedisk");
			Log.d("VerifyActivity", "storageCheck old Savedata Exist check : " + oldDataDirectory.exists());

			if (oldDataDirectory.exists()) { // 기존 폴더 있을 때만 백업 
				// 새로운 저장 경로(appDataPath) 디렉토리 세팅
				File newDataDirectory = new File(appDataPath);
				Log.d("VerifyActivity", "storageCheck new Savedata exist check : " + appDataPath);

				if (newDataDirectory.exists() == false) {
					Log.d("VerifyActivity", "storageCheck new Savedata not exist");
					// 새로운 경로에 디렉토리 세팅
					if(!newDataDirectory.mkdirs()) {
						Log.d("VerifyActivity", "storageCheck new Savedata mkdir fail");
						return false;
					}
				}
				// 파일 내부의 모든 파일 옮기기

				new CopyFileTask().execute(new File[][]{});


			} else {
				Log.d("VerifyActivity", "storageCheck old Savedata already not exist");
			}
		} else {
			Log.d("VerifyActivity", "storageCheck Scoped storage mode. pass");
		}
		return true;
	}

	/**
	 * Both branches end by starting MainActivity and finishing, so this activity never stays on
	 * screen. A failed integrity check only adds a toast warning.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("VerifyActivity", "ismsCheck Start");
		if (passesIntegrityCheck()) {
			Log.d("VerifyActivity", "ismsCheck Clear");
			
			Log.d("VerifyActivity", "storageCheck Start Clear");
			// The flag is read and written in the same preferences file. It is stored before
			// checkStorage runs, so the clear and the migration happen once even if checkStorage
			// returns false.
			SharedPreferences.Editor app_scoped_check = getApplicationContext().getSharedPreferences("app_scoped_check", MODE_PRIVATE ).edit();
			boolean already_check = getApplicationContext().getSharedPreferences("app_scoped_check", MODE_PRIVATE).getBoolean("scoped_check", false);

			Log.d("VerifyActivity", "MAIN : already_check : " +already_check );
			if(already_check == false) {
				//처음 실행할 때만 실행하게하기 위해 예외처리
				app_scoped_check.putBoolean("scoped_check", true);
				app_scoped_check.apply();
				
				//INI파일 초기화 
				SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("APPINFO", MODE_PRIVATE).edit();
				editor.clear();
				editor.apply();

				if (checkStorage() == false) {
					Log.d("VerifyActivity", "storageCheck fail");
				} else {
					Log.d("VerifyActivity", "storageCheck end");
				}
				
				//오류 발생여부에 따른 로그 
				if(copyError == true) {
					Log.d("VerifyActivity", "copyerror found" );
				} else {
					Log.d("VerifyActivity", "oldDirectoryDelete Start" );
					Log.d("VerifyActivity", "oldDirectoryDelete End" );
				}
			}

			
			Intent reIntent = new Intent(VerifyActivity.this, MainActivity.class);
			
			Log.d("FCMTEST", "VERIFY ACTIVITY FCM event_page : " + getIntent().getStringExtra("event_page"));
			Log.d("FCMTEST", "VERIFY ACTIVITY FCM cont_id : " + getIntent().getStringExtra("cont_id"));
			Log.d("FCMTEST", "VERIFY ACTIVITY FCM etc : " + getIntent().getStringExtra("etc"));
			// An extra is forwarded only when present and non-empty, so MainActivity never
			// receives an empty string under these keys.
			if(getIntent().getStringExtra("event_page") != null && getIntent().getStringExtra("event_page").length() > 0) {
				reIntent.putExtra("event_page", getIntent().getStringExtra("event_page"));
			}
			if(getIntent().getStringExtra("cont_id") != null && getIntent().getStringExtra("cont_id").length() > 0) {
				reIntent.putExtra("cont_id", getIntent().getStringExtra("cont_id"));
			}
			if(getIntent().getStringExtra("etc") != null && getIntent().getStringExtra("etc").length() > 0) {
				reIntent.putExtra("etc", getIntent().getStringExtra("etc"));
			}
			startActivity(reIntent);
			finish();
		} else {
			Log.d("VerifyActivity", "ismsCheck false");
			Toast.makeText(getApplicationContext(), "위변조된 앱 혹은 루팅된 휴대폰에서 실행되었을 가능성이 있습니다.\n일부 기능이 제한될 수 있습니다.", Toast.LENGTH_SHORT).show();
			
			Intent reIntent = new Intent(VerifyActivity.this, MainActivity.class);
			Log.d("FCMTEST", "VERIFY ACTIVITY FCM event_page : " + getIntent().getStringExtra("event_page"));
			Log.d("FCMTEST", "VERIFY ACTIVITY FCM cont_id : " + getIntent().getStringExtra("cont_id"));
			Log.d("FCMTEST", "VERIFY ACTIVITY FCM etc : " + getIntent().getStringExtra("etc"));
			if(getIntent().getStringExtra("event_page") != null && getIntent().getStringExtra("event_page").length() > 0) {
				reIntent.putExtra("event_page", getIntent().getStringExtra("event_page"));
			}
			if(getIntent().getStringExtra("cont_id") != null && getIntent().getStringExtra("cont_id").length() > 0) {
				reIntent.putExtra("cont_id", getIntent().getStringExtra("cont_id"));
			}
			if(getIntent().getStringExtra("etc") != null && getIntent().getStringExtra("etc").length() > 0) {
				reIntent.putExtra("etc", getIntent().getStringExtra("etc"));
			}
			startActivity(reIntent);
			finish();
		}
		
	}

}
