/*
 * Immutable entry built from the server's id, name and number. The getters return the stored
 * strings exactly as given, null included.
 */
package quatezo.android.datamodel;

/**
 * One address book entry.
 */
public class Contact {
    private final String mId;
    private final String mFullName;
    private final String mNumber;

    public Contact(String id, String fullName, String number) {
        mId = id;
        mFullName = fullName;
        mNumber = number;
    }

    public String getId() {
        return mId;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getNumber() {
        return mNumber;
    }
}
