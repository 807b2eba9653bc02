/*
 * Static helpers that read string resources and show short toasts through the application
 * instance.
 */
package quatezo.android.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import quatezo.android.app.MobileClientApp;

public class Utilities {
    public static String getString(int resId) {
        return MobileClientApp.getInstance().getString(resId);
    }

    /**
     * Shows the toast on the main thread.
     */
    public static void showToast(final int resId) {
        // Posting to a handler on the main looper lets callers on any thread use this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MobileClientApp.getInstance(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
