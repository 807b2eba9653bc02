package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's address book, as the server last sent it.
 */
public class AddressBook {
    private volatile List<Contact> mContacts = new ArrayList<>();

    public List<Contact> getContactListRaw() {
        return mContacts;
    }

    public void setContactList(List<Contact> contacts) {
        mContacts = contacts;
    }
}
