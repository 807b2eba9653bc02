/*
 * Robolectric tests that start the main phone activity and check its version label, its title bar
 * layout and up button on default and large screens, the settings fragment creating a sync account
 * from the username, and address book loading at app start. The last test runs a local HTTP server
 * and stores its URL before calling onCreate again. The fetch does not finish on the test thread,
 * so that test polls the static address book before asserting.
 */
package quatezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import quatezo.android.app.About;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ecotel.R;
import quatezo.android.contacts.ContactsSyncAdapter;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.settings.SettingsView;
import stubs.RestServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Masks the action bar's display options with DISPLAY_HOME_AS_UP, so other option bits set at
     * the same time do not affect the result.
     */
    private static boolean homeAsUp(MainPhoneActivity activity) {
        return (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void startShowsTheVersionWithTheTitleBar() {
        MainPhoneActivity activity = Robolectric.setupActivity(MainPhoneActivity.class);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.versionName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titleBar).getVisibility());
        // On the default configuration the title bar's parent stacks vertically; the large-screen
        // test expects horizontal for the same view.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) activity.findViewById(R.id.titleBar).getParent()).getOrientation());
        // the home button is shown, and its item finishes the activity
        assertTrue(homeAsUp(activity));
        // The click goes through the activity's options-item handling, the same path a real tap on
        // the home item takes.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenTakesTheTabletLayout() {
        // The "large" qualifier selects large-screen resources, which give a horizontal parent and
        // no up affordance.
        MainPhoneActivity activity = Robolectric.setupActivity(MainPhoneActivity.class);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) activity.findViewById(R.id.titleBar).getParent()).getOrientation());
        assertFalse(homeAsUp(activity));
    }

    @Test
    public void settingsStoreTheUsernameAndCreateItsAccount() {
        MainPhoneActivity activity = Robolectric.setupActivity(MainPhoneActivity.class);
        shadowOf(activity).clickMenuItem(R.string.settings);
        // Idling the main looper runs the fragment transaction posted by the menu click; without
        // it, the lookup by android.R.id.content could find no settings fragment.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsView settings = (SettingsView) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) settings.findPreference("username")).setText("carol");
        // Only setting the preference text is expected to create the account. Index 0 needs at
        // least one account of the type, or the test fails with an array index error rather than
        // an assertion.
        assertEquals("carol", AccountManager.get(activity).getAccountsByType(ContactsSyncAdapter.getAccountType())[0].name);
        // back (the shadow of onBackPressed only finishes) returns to About
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof About);
    }

    @Test
    public void startWithAServerUrlFetchesTheAddressBook() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort() to build the URL.
        HttpServer server = RestServer.start(0, Paths.get("example/addressbook.json"));
        try {
            MobileClientApp app = MobileClientApp.getInstance();
            // The list reference is kept so the loop below can test identity: it waits for the
            // address book to hold a new list object, not for changed contents.
            List<Contact> before = Data.getAddressBook().getContactListRaw();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("serverUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/v1").commit();
            // the app starts with the server URL stored
            app.onCreate();
            // Waits at most 1000 steps of 10 ms, about ten seconds. On timeout it falls through
            // and the assertion after the server stops fails.
            for (int i = 0; i < 1000 && Data.getAddressBook().getContactListRaw() == before; i++) {
                Thread.sleep(10);
            }
        } finally {
            // Runs in finally so the port is released even when onCreate or the wait throws.
            server.stop(0);
        }
        // Index 1 is the second contact from example/addressbook.json, so that file must hold at
        // least two entries.
        assertEquals("Bob Roe", Data.getAddressBook().getContactListRaw().get(1).getFullName());
    }
}
