/*
 * Downloads a newer APK and hands it to the system installer. The constructor derives the download
 * URL and target file and may ask for the install-unknown-apps permission. showUpdateDialog asks
 * for confirmation, and its positive button creates a progress dialog and starts a background
 * thread. That thread streams the file to disk and then launches the installer. downloadApk uses
 * progressDialog throughout, so it expects onUpdateConfirmed to have created it.
 */
package updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.DradeLio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdater {
    private final Activity activity;
    private final File apkFile;
    private final File downloadDir;
    private final String downloadUrl;
    private ProgressDialog progressDialog = null;

    /**
     * serverUrl is joined without a separator. With version "1.2" the URL is serverUrl followed by
     * "module/SampleApp_1.2.apk", so serverUrl should end with "/". The file goes in Sample_UB
     * under the first app-specific external files directory.
     */
    public AppUpdater(Activity activity, String serverUrl, String version, String ignored) {
        String apkBaseName = "SampleApp_" + version;
        String apkFileName = apkBaseName + ".apk";
        this.activity = activity;
        this.downloadUrl = serverUrl + "module/" + apkFileName;
        String path = activity.getExternalFilesDirs(null)[0].getPath();
        String dirPath = path + "/Sample_UB";
        String apkPath = path + "/Sample_UB/" + apkFileName;
        this.downloadDir = new File(dirPath);
        this.apkFile = new File(apkPath);
        // Removes a file left by an earlier run so the download starts fresh. The directory delete
        // succeeds only if the directory is then empty, and downloadApk recreates it.
        if (this.apkFile.exists()) {
            this.apkFile.delete();
        }
        if (this.downloadDir.exists()) {
            this.downloadDir.delete();
        }
        checkInstallPermission(this.activity);
    }

    public void startDownloadThread() {
        new Thread(() -> downloadApk()).start();
    }

    /**
     * The dialog can't be cancelled, so it stays until downloadApk dismisses it on success or
     * failure.
     */
    private void onUpdateConfirmed(DialogInterface dialog, int which) {
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setMessage("다운로드 중입니다..");
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        startDownloadThread();
    }

    /**
     * canRequestPackageInstalls exists only from API 26. The dialog appears only when this app
     * can't yet install packages, and skipping it doesn't stop the rest of the flow.
     */
    public void checkInstallPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("DEVTEST", "permission check");
            if (!activity.getApplicationContext().getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(this.activity).setIcon(R.drawable.wedisk_app_512x512).setTitle(R.string.app_name).setMessage("보안을 위해 스마트폰 환경설정의 '앱 설치 허용'을 설정해 주시기 바랍니다.설정화면으로 이동하시겠습니까?").setPositiveButton("확인", (dialog, which) -> {openUnknownSourcesSettings(activity, dialog, which);}).setNegativeButton("건너뛰기", null).create().show();
            }
        }
    }

    private static void openUnknownSourcesSettings(Activity activity, DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // The package: URI opens the settings page for this app rather than the general list.
        intent.setData(Uri.parse("package:" + activity.getApplicationContext().getPackageName()));
        activity.startActivity(intent);
    }

    public void showUpdateDialog() {
        new AlertDialog.Builder(this.activity).setIcon(R.drawable.wedisk_app_512x512).setTitle(R.string.app_name).setMessage("현재 상위버전이 존재합니다. 업데이트 하시겠습니까 ?").setPositiveButton("확인", (dialog, which) -> {onUpdateConfirmed(dialog, which);}).setNegativeButton("취소", null).create().show();
    }

    private void updateProgressFormat(ProgressDialog progressDialog, String format) {
        progressDialog.setProgressNumberFormat(format);
    }

    private void downloadApk() {
        // mkdir creates only the last directory, which is enough because its parent is the app's
        // external files directory.
        if (!this.downloadDir.exists()) {
            this.downloadDir.mkdir();
        }
        byte[] buffer = new byte[1024];
        HttpURLConnection httpURLConnection;
        long contentLength;
        try {
            httpURLConnection = (HttpURLConnection) new URL(this.downloadUrl).openConnection();
            httpURLConnection.connect();
            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                this.progressDialog.dismiss();
                return;
            }
            // The length becomes the progress bar maximum, and a server that doesn't send a length
            // gives -1.
            contentLength = httpURLConnection.getContentLength();
            this.progressDialog.setMax((int) contentLength);
        } catch (IOException e) {
            e.printStackTrace();
            this.progressDialog.dismiss();
            return;
        }
        try (InputStream inputStream = httpURLConnection.getInputStream();
             FileOutputStream fileOutputStream = new FileOutputStream(this.apkFile)) {
            int total = 0;
            while (true) {
                int read = inputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                total += read;
                this.progressDialog.setProgress(total);
                // The label shows bytes so far over the total, for example "3072/5000" after three
                // full 1024-byte reads of a 5000-byte file.
                updateProgressFormat(this.progressDialog, total + "/" + contentLength);
                fileOutputStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            httpURLConnection.disconnect();
            this.apkFile.delete();
            this.progressDialog.dismiss();
            return;
        }
        this.progressDialog.dismiss();
        launchInstaller();
    }

    private void launchInstaller() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Log.d("DEVTEST","install high");
                // FileProvider 의 content URI 로 설치하므로 아래 숨은 API 호출이 실패해도 설치는 이미 시작된다
                installApk();
                Method declaredMethod = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                declaredMethod.invoke(null);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        // Before API 24 a plain file URI works, and the activity finishes once the installer
        // starts.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(this.apkFile), "application/vnd.android.package-archive");
        this.activity.startActivity(intent);
        this.activity.finish();
    }

    private void installApk() {
        Log.d("DEVTEST","install high start : "+this.apkFile.getAbsolutePath());
        // The authority, built from the package name plus ".fileProvider", must match a provider
        // declared in the manifest, or getUriForFile throws IllegalArgumentException.
        Uri apkUri = FileProvider.getUriForFile(this.activity.getApplicationContext(), this.activity.getApplicationContext().getPackageName() + ".fileProvider", this.apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Lets the installer read the content URI, which it could not otherwise open.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.activity.startActivity(intent);
    }
}
