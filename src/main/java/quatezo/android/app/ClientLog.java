/*
 * Forwards each call unchanged to the android.util.Log method with the same letter, verbose
 * through error, so all client logging passes through this one class.
 */
package quatezo.android.app;

import android.util.Log;

/**
 * The client's log, on android.util.Log.
 */
public class ClientLog {
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
