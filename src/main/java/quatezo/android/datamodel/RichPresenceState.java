/*
 * Adds three fixed flags to a presence definition. Its constructor is package-private, so the flag
 * values come from code in this package, with Data's tables as the shown source.
 */
package quatezo.android.datamodel;

/**
 * A rich presence activity: a presence definition with its kind.
 */
public class RichPresenceState extends PresenceDefinitions {
    private final boolean mRed;
    private final boolean mTeams;
    private final boolean mEndDate;

    /**
     * The flags follow the four resource ids in the order red, Teams, end date; the resources go
     * to the superclass unchanged.
     */
    RichPresenceState(int description, int drawable, int circleDrawable, int color,
                      boolean red, boolean teams, boolean endDate) {
        super(description, drawable, circleDrawable, color);
        mRed = red;
        mTeams = teams;
        mEndDate = endDate;
    }

    public boolean isRedActivity() {
        return mRed;
    }

    public boolean isTeamsActivity() {
        return mTeams;
    }

    public boolean isEndDateActivity() {
        return mEndDate;
    }
}
