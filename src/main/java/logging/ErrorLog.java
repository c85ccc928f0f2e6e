/*
 * Sends error messages to Android's error log only while a shared public flag is on.
 */
package logging;

import android.util.Log;

public class ErrorLog {
    public static boolean enabled = true;
    public static void error(String TAG, String msg) {
        if(enabled) {
            Log.e(TAG, msg);
        }
    }
}
