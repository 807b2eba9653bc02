package quatezo.android.util;

import android.app.PendingIntent;
import android.os.Build;

public class AndroidSystem {
    /**
     * Adds FLAG_IMMUTABLE where the platform has it.
     */
    public static int addImmutableFlag(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
