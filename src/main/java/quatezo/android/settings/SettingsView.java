package quatezo.android.settings;

import android.preference.PreferenceManager;

import quatezo.android.app.MobileClientApp;

public class SettingsView {
    /**
     * The user's "presence" preference, on by default.
     */
    public static boolean isPresenceAvailable() {
        return PreferenceManager.getDefaultSharedPreferences(MobileClientApp.getInstance()).getBoolean("presence", true);
    }
}
