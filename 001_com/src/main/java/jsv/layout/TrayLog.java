package jsv.layout;

import android.util.Log;

/**
 * The wrapper of the android logging. Basically it has static methods d(), verbose() and warn().
 */
public class TrayLog {
    private static String TAG = "Tray";

    /**
     * Read once when the class loads. The field is public and writable, so verbose output can be
     * switched at run time.
     */
    public static boolean verboseEnabled = Log.isLoggable(TAG, Log.VERBOSE);

    public static void d(String msg) {
        if (msg == null) {
            msg = "";
        }
        Log.d(TAG, msg);
    }

    public static void verbose(String msg) {
        if (TrayLog.verboseEnabled) {
            if (msg == null) {
                msg = "";
            }
            Log.v(TAG, msg);
        }
    }

    public static void warn(String msg) {
        if (msg == null) {
            msg = "";
        }
        Log.w(TAG, msg);
    }
}
