/*
 * Getters read the default SharedPreferences on each call and fall back to "", false or 0 for a
 * missing key. Setters stage values in one shared Editor that is created lazily. A staged value
 * therefore stays invisible to the getters until makePersistant commits it. The commit then drops
 * the editor, so the next setter starts a new one.
 */
package quatezo.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * The user's login data and the contact import state, in the app's default preferences.
 * The setters change the held values; makePersistant() writes them.
 */
public class UserInfo {
    /**
     * Pending edits shared by every setter. It is null before the first setter and again after
     * each commit.
     */
    private static SharedPreferences.Editor sChanges;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MobileClientApp.getInstance());
    }

    /**
     * synchronized like makePersistant, so creating the editor and clearing it after a commit do
     * not interleave.
     */
    private static synchronized SharedPreferences.Editor changes() {
        if (sChanges == null) {
            sChanges = prefs().edit();
        }
        return sChanges;
    }

    public static String getUsername() {
        return prefs().getString("username", "");
    }

    public static String getUserId() {
        return prefs().getString("userId", "");
    }

    public static String getServerUrl() {
        return prefs().getString("serverUrl", "");
    }

    public static boolean isContactImport() {
        return prefs().getBoolean("contactImport", false);
    }

    public static void setContactImport(boolean contactImport) {
        changes().putBoolean("contactImport", contactImport);
    }

    public static long getLastContactImport() {
        return prefs().getLong("lastContactImport", 0);
    }

    public static void setLastContactImport(long lastContactImport) {
        changes().putLong("lastContactImport", lastContactImport);
    }

    public static synchronized void makePersistant() {
        // commit writes synchronously. Clearing sChanges afterwards makes the next setter open a
        // fresh editor instead of reusing the committed one.
        changes().commit();
        sChanges = null;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as unavailable, as does a
        // network that is not connected.
        return info != null && info.isConnected();
    }
}
