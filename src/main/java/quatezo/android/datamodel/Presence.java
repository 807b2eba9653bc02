package quatezo.android.datamodel;

import java.util.HashMap;
import java.util.Map;

import quatezo.android.contacts.PresenceInfo;

/**
 * The presence held for each user, as the PAL's presence updates store it.
 */
public class Presence {
    private final Map<String, PresenceInfo> mPresence = new HashMap<>();

    public synchronized PresenceInfo getPresenceInfo(String userId) {
        return mPresence.get(userId);
    }

    public synchronized void setPresenceInfo(String userId, PresenceInfo info) {
        mPresence.put(userId, info);
    }
}
