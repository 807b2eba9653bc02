/*
 * Registry of presence looks, each a description string, icon, circle drawable and colour held as
 * resource ids. The static block fills it once under upper-case keys, and get is a plain map read
 * that returns null for any other key. The getters resolve their ids through the application
 * context at call time, so MobileClientApp's onCreate must have run first. getCircleDrawable
 * instead returns the raw id for the caller to resolve.
 */
package quatezo.android.datamodel;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ecotel.R;

/**
 * The built-in presence definitions: description, icon, circle and colour.
 */
public class PresenceDefinitions {
    /**
     * Written only during class initialisation; afterwards only get reads it.
     */
    private static final Map<String, PresenceDefinitions> sDefinitions = new HashMap<>();

    static {
        define("ONLINE", R.string.presence_online, R.drawable.presence_online, R.drawable.circle_online, R.color.presence_online);
        define("OFFLINE", R.string.presence_offline, R.drawable.presence_offline, R.drawable.circle_offline, R.color.presence_offline);
        define("BUSY", R.string.presence_busy, R.drawable.presence_busy, R.drawable.circle_busy, R.color.presence_busy);
        define("RINGING", R.string.presence_ringing, R.drawable.presence_ringing, R.drawable.circle_ringing, R.color.presence_ringing);
        define("UNKNOWN", R.string.presence_unknown, R.drawable.presence_unknown, R.drawable.circle_unknown, R.color.presence_unknown);
        // activity icons
        define("AWAY", R.string.presence_away, R.drawable.presence_away, R.drawable.circle_away, R.color.presence_away);
        // Uses the same resources as Data's dnd state, so the icon found by the upper-cased
        // activity matches that rich state.
        define("DND", R.string.presence_dnd, R.drawable.presence_dnd, R.drawable.circle_dnd, R.color.presence_dnd);
        define("VACATION", R.string.presence_vacation, R.drawable.presence_vacation, R.drawable.circle_vacation, R.color.presence_vacation);
    }

    private final int mDescription;
    private final int mDrawable;
    private final int mCircleDrawable;
    private final int mColor;

    /**
     * Package-private, so RichPresenceState and Data can build instances; code outside the package
     * obtains them only through get.
     */
    PresenceDefinitions(int description, int drawable, int circleDrawable, int color) {
        mDescription = description;
        mDrawable = drawable;
        mCircleDrawable = circleDrawable;
        mColor = color;
    }

    private static void define(String key, int description, int drawable, int circleDrawable, int color) {
        sDefinitions.put(key, new PresenceDefinitions(description, drawable, circleDrawable, color));
    }

    public static PresenceDefinitions get(String key) {
        return sDefinitions.get(key);
    }

    public String getDescription() {
        // Resolves the string id on each call, so the text follows the app's current language.
        return MobileClientApp.getInstance().getString(mDescription);
    }

    public Drawable getDrawable() {
        return MobileClientApp.getInstance().getDrawable(mDrawable);
    }

    public int getCircleDrawable() {
        // Returns the resource id itself, unlike getColor and getDrawable, which resolve theirs.
        return mCircleDrawable;
    }

    public int getColor() {
        // Returns the resolved colour value, not the resource id.
        return MobileClientApp.getInstance().getColor(mColor);
    }
}
