package quatezo.android.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ecotel.R;

/**
 * The settings screen: the login settings and presence, in the app's default preferences.
 */
public class SettingsView extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The user's "presence" preference, on by default.
     */
    public static boolean isPresenceAvailable() {
        return PreferenceManager.getDefaultSharedPreferences(MobileClientApp.getInstance()).getBoolean("presence", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    // A stored new username or server URL takes effect at once
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("username".equals(key) || "serverUrl".equals(key)) {
            MobileClientApp.getInstance().applyUserSettings();
        }
    }
}
