package quatezo.android.service;

import quatezo.android.datamodel.Data;

/**
 * Receives the PAL service's answers.
 */
public class PalServiceListener {
    /**
     * A good answer replaces the app's address book.
     */
    public void onGetAddressBookResponse(ResponseDataList list, boolean status) {
        if (status) {
            Data.getAddressBook().setContactList(list);
        }
    }
}
