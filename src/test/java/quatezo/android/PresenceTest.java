/*
 * Robolectric tests of ContactsUtility.updatePresenceViews, which fills a label, presence icon,
 * status circle, layout and optional call-state image from the presence stored for a user in
 * Data.getPresence(), and of its time-formatting and filter-name helpers. info builds a registered
 * presence whose label equals its activity. show stores that presence for the user, renders it
 * into the views the test holds and returns the label. The views are reused, so a later show in
 * one test renders over what an earlier one set.
 */
package quatezo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ecotel.R;
import quatezo.android.contacts.ContactsUtility;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.datamodel.Data;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private final MobileClientApp app = MobileClientApp.getInstance();
    /**
     * Each view is built on the application context and written only by updatePresenceViews
     * through show.
     */
    private final TextView text = new TextView(app);
    private final ImageView icon = new ImageView(app);
    private final View status = new View(app);
    private final View layout = new View(app);
    private final ImageView callState = new ImageView(app);

    private static PresenceInfo info(String activity, String callStatePresence) {
        PresenceInfo info = new PresenceInfo();
        info.registered = "true";
        info.activity = activity;
        info.activityLabel = activity;
        info.callStatePresence = callStatePresence;
        return info;
    }

    private String show(String user, PresenceInfo info, ImageView callStateImage) {
        Data.getPresence().setPresenceInfo(user, info);
        // The label text is read back after this call, so show reports what updatePresenceViews
        // wrote, not what info held.
        ContactsUtility.updatePresenceViews(user, true, true, text, icon, status, layout, callStateImage);
        return text.getText().toString();
    }

    private static int res(ImageView view) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icons are
        // compared by R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void unknownUserWithoutNetwork() {
        // With no active network the label is "Unknown" even though the stored presence is
        // registered and away.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("Unknown", show("bob", info("away", ""), callState));
        assertEquals(R.drawable.presence_unknown, res(icon));
        assertEquals(R.drawable.circle_unknown, shadowOf(status.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, layout.getVisibility());
    }

    @Test
    public void registeredOnlineAndOffline() {
        assertEquals("Online", show("bob", info("", ""), callState));
        assertEquals(R.drawable.presence_online, res(icon));
        PresenceInfo offline = info("", "");
        // The same user with registered set to "false" shows "Offline" and hides the call-state
        // image.
        offline.registered = "false";
        assertEquals("Offline", show("bob", offline, callState));
        assertEquals(View.GONE, callState.getVisibility());
        // no presence held
        assertEquals("", show("bob", null, callState));
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void richActivities() {
        PresenceInfo away = info("away", "");
        away.note = "Lunch";
        assertEquals("Lunch", show("bob", away, callState));
        assertEquals(R.drawable.presence_away, res(icon));
        // a timed activity shows its remaining time, rounded up to five minutes
        away.validUntilMillis = "" + (System.currentTimeMillis() + (127 * 60 + 30) * 1000);
        assertEquals("Lunch 2hr 10min ", show("bob", away, callState));
        // an end-date activity shows its date
        PresenceInfo vacation = info("vacation", "");
        long end = System.currentTimeMillis() + 3 * 86400000L;
        vacation.validUntilMillis = "" + end;
        // The date is formatted as dd/MM/yyyy in the default time zone, the same way the code
        // under test is expected to format it.
        assertEquals("On vacation " + new SimpleDateFormat("dd/MM/yyyy").format(new Date(end)), show("bob", vacation, callState));
        // a Teams activity
        PresenceInfo teams = info("away", "");
        // enhancedActivity takes over both the label and the icon from the plain away activity.
        teams.enhancedActivity = "InAMeeting";
        assertEquals("In a Teams meeting", show("bob", teams, callState));
        assertEquals(R.drawable.presence_teams, res(icon));
    }

    @Test
    public void talkingAndRinging() {
        // When a call-state image is passed, the call shows as a red dial image and the label
        // keeps the activity. When null is passed, the call state goes into the label as "Busy".
        assertEquals("Away", show("bob", info("away", "talking"), callState));
        assertEquals(R.drawable.dial_button_red, res(callState));
        assertEquals("Busy", show("bob", info("away", "talking"), null));
        // a red activity keeps the call state without image
        assertEquals("Busy", show("bob", info("dnd", "talking"), callState));
        assertEquals(View.GONE, callState.getVisibility());
        // Ringing uses the yellow dial image. Without an image the label becomes "Ringing" and the
        // presence icon changes to match.
        assertEquals("Away", show("bob", info("away", "ringing"), callState));
        assertEquals(R.drawable.dial_button_yellow, res(callState));
        assertEquals("Ringing", show("bob", info("away", "ringing"), null));
        assertEquals(R.drawable.presence_ringing, res(icon));
    }

    @Test
    public void presenceHiddenWhenNotAvailable() {
        // With presence turned off, the label is still computed but the layout is hidden.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("presence", false).commit();
        assertEquals("Online", show("bob", info("", ""), callState));
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void timeAndFilterHelpers() {
        // 5,400,000 ms is 90 minutes, shown as "1hr 30min ". 59,000 ms is under a minute and gives
        // an empty string.
        assertEquals("1hr 30min ", ContactsUtility.convertMillis(5400000, true));
        assertEquals("", ContactsUtility.convertMillis(59000, true));
        // A time already past rounds to 0.
        assertEquals(0, ContactsUtility.getRoundedTime(System.currentTimeMillis() - 1000));
        // 1 h 58 min rounds up into the hour
        assertEquals(7200000, ContactsUtility.getRoundedTime(System.currentTimeMillis() + (118 * 60 + 30) * 1000));
        ContactsUtility utility = new ContactsUtility();
        assertEquals("CORPORATE,ENTERPRISE,PRIVATE", utility.getContactFilterNames(7));
        assertEquals("ENTERPRISE", utility.getContactFilterNames(10));
    }
}
