/*
 * Static helpers for device and app state: the screen size class, the device model, the dialog
 * theme, and whether a server request can go out.
 */
package quatezo.android.app;

import android.content.res.Configuration;
import android.os.Build;

public class AppUtility {
    public static boolean isTablet() {
        int size = MobileClientApp.getInstance().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The masked size values rise with screen size, so >= lets both the large and the xlarge
        // class count as tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isUC1000() {
        return "UC1000".equals(Build.MODEL);
    }

    public static int getDialogTheme() {
        return android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    /**
     * A server URL is set and the network is available.
     */
    public static boolean canSendPalRequests() {
        // The URL check comes first, so an empty server URL skips the connectivity lookup.
        return !UserInfo.getServerUrl().isEmpty() && UserInfo.isNetworkAvailable(MobileClientApp.getInstance());
    }
}
