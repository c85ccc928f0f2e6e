/*
 * Static helpers with no shared state: the package version, connectivity, dp conversion, storage
 * folders and the device's IPv4 address. The storage helpers create their download folder when it
 * is missing. getDownloadDir reads the chosen storage root from the APPINFO preferences on every
 * call, so a changed choice takes effect on the next call.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device and storage facts shared by the screens.
 * <p>
 * The one connectivity check is {@link #isNetworkAvailable(Context)}; the one dp conversion is
 * {@link #dpToPx(float, float)}. Every caller converts 1 dp with the density it already read from
 * its DisplayMetrics, so the conversion takes (dp, density) rather than a Context.
 */
public class NetworkUtil {

    /**
     * The version code of this package as text (callers parse it as an int); "0" when unknown.
     */
    @SuppressWarnings("deprecation")
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The int version code is returned as decimal text. It reads the deprecated field,
            // hence the suppression.
            return String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * True when the active network is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, the device is reported as offline.
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is still connecting, gives false.
        return info != null && info.isConnected();
    }

    /**
     * dp to whole pixels at the given density, rounded, e.g. 1 dp at density 2.625 gives 3.
     */
    public static int dpToPx(float dp, float density) {
        // Math.round rounds halves up. For example, 1 dp at density 1.5 is 1.5 and gives 2, while
        // 1.5 dp at density 1.5 is 2.25 and also gives 2.
        return Math.round(dp * density);
    }

    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * The app's cache folder on primary external storage, or the internal cache folder when there
     * is none.
     */
    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, and this method
        // then falls back to the internal cache folder.
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback; "" when there is none.
     */
    public static String getIpAddress() {
        try {
            // Interfaces and addresses are checked in the order the system lists them, so with
            // Wi-Fi and mobile data both up, either one's address may be returned.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback())
                    continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress())
                        return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing interface list, ends the search and falls through
            // to "".
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Folder for partial downloads: "download" beside the Wedisk folder on the chosen storage
     * (preference WeStoreApp.storagePathKey, else primary storage), so the finished file is renamed
     * into Wedisk on the same volume.
     */
    public static File getDownloadDir(Context context) {
        // Index 0 of getExternalFilesDirs is the primary volume. A saved root replaces it, and
        // "download" is made under whichever root wins.
        String root = context.getExternalFilesDirs(null)[0].getPath();
        SharedPreferences prefs = context.getSharedPreferences("APPINFO", Context.MODE_PRIVATE);
        root = prefs.getString(com.DradeLio.WeStoreApp.storagePathKey, root);
        return makeDir(new File(root, "download"));
    }

    /**
     * Folder for partial book downloads: "download" on primary storage, where the book category
     * always lives.
     */
    public static File getBookDir(Context context) {
        return makeDir(new File(context.getExternalFilesDirs(null)[0], "download"));
    }

    /**
     * Creates any missing parents too, and returns the same File whether or not creation
     * succeeded.
     */
    private static File makeDir(File dir) {
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }
}
