/*
 * Static holder of the app's shared AddressBook and Presence, plus two lookup tables of rich
 * presence states that the static block fills once. One table is keyed by activity, the other by
 * enhanced activity. Both lookups are exact, case-sensitive map reads, so any key not listed
 * yields null.
 */
package quatezo.android.datamodel;

import java.util.HashMap;
import java.util.Map;

import quatezo.android.app.ecotel.R;
import quatezo.android.contacts.PresenceInfo;

/**
 * The app's data model.
 */
public class Data {
    private static final AddressBook sAddressBook = new AddressBook();
    private static final Presence sPresence = new Presence();
    /**
     * Keys are lower-case activity strings; PresenceDefinitions holds the same resources under
     * upper-case keys.
     */
    private static final Map<String, RichPresenceState> sRichStates = new HashMap<>();
    private static final Map<String, RichPresenceState> sTeamsStates = new HashMap<>();

    static {
        // The three booleans are red, Teams and end date, in that order. So away sets none, dnd is
        // red, vacation has an end date, and the Teams meeting below is both red and Teams.
        sRichStates.put("away", new RichPresenceState(R.string.presence_away, R.drawable.presence_away,
                R.drawable.circle_away, R.color.presence_away, false, false, false));
        sRichStates.put("dnd", new RichPresenceState(R.string.presence_dnd, R.drawable.presence_dnd,
                R.drawable.circle_dnd, R.color.presence_dnd, true, false, false));
        sRichStates.put("vacation", new RichPresenceState(R.string.presence_vacation, R.drawable.presence_vacation,
                R.drawable.circle_vacation, R.color.presence_vacation, false, false, true));
        sTeamsStates.put("InAMeeting", new RichPresenceState(R.string.presence_teams_meeting, R.drawable.presence_teams,
                R.drawable.circle_teams, R.color.presence_teams, true, true, false));
    }

    public static AddressBook getAddressBook() {
        return sAddressBook;
    }

    public static Presence getPresence() {
        return sPresence;
    }

    /**
     * The state of a known activity, null otherwise.
     */
    public static RichPresenceState getRichPresenceState(String activity) {
        return sRichStates.get(activity);
    }

    /**
     * The Teams state of the enhanced activity, null for an unknown one.
     */
    public static RichPresenceState getRichPresenceStateEnhanced(PresenceInfo info) {
        // Takes the whole PresenceInfo but reads only its enhancedActivity. A null field just
        // yields null, since HashMap accepts a null key in get.
        return sTeamsStates.get(info.enhancedActivity);
    }
}
