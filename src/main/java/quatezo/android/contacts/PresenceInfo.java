/*
 * Public fields hold the server's presence strings. The methods read them in three ways: they
 * compare the call state with fixed words, upper-case the activity into a PresenceDefinitions key,
 * and look the enhanced activity up in Data's Teams table.
 */
package quatezo.android.contacts;

import java.util.Locale;

import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.RichPresenceState;

/**
 * One user's presence as the server reports it.
 */
public class PresenceInfo {
    public String registered;
    /**
     * Starts as "" rather than null, so getActivityIcon's toUpperCase is not handed null while the
     * default stands.
     */
    public String activity = "";
    public String enhancedActivity = "";
    public String activityLabel;
    public String note;
    public String validUntilMillis;
    // "talking", "ringing" or empty
    public String callStatePresence = "";

    public String getActivity() {
        return activity;
    }

    public boolean isTalking() {
        return "talking".equals(callStatePresence);
    }

    public boolean isRinging() {
        return "ringing".equals(callStatePresence);
    }

    public boolean isRedState() {
        return ContactsUtility.isRichPresenceRed(activity);
    }

    /**
     * The PresenceDefinitions key of the activity.
     */
    public String getActivityIcon() {
        // Locale.ROOT keeps the mapping independent of the device language; for example "dnd"
        // gives "DND", the key PresenceDefinitions uses.
        return activity.toUpperCase(Locale.ROOT);
    }

    public String getEnhancedActivityLocalized() {
        RichPresenceState state = Data.getRichPresenceStateEnhanced(this);
        // A known enhanced activity gets its localized description, for example "InAMeeting"; any
        // other value is shown as the server sent it, "" by default.
        return state != null ? state.getDescription() : enhancedActivity;
    }
}
