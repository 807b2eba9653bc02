/*
 * Keeps one account's raw contacts in the Android contacts provider in step with the app's address
 * book. calculateSyncLists compares the mark stored on each raw contact with the current address
 * book and returns what to add and what to delete; add and removeList then write those lists.
 * Reads go through query and writes are collected into one batch per call and handed to apply. The
 * account is chosen by the current username and the type given at construction.
 */
package quatezo.android.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;

/**
 * The raw contacts of one account type (account name: the username) in the Android contacts
 * provider. Each holds its contact's id as SOURCE_ID and a mark of its name and number as SYNC1.
 */
public class AndroidContacts {
    private static final String LOG_TAG = "AndroidContacts";
    private final String mAccountType;

    /**
     * A contact whose name or number changed lands in both lists: its old raw contact is deleted
     * and a new one is added.
     */
    public static class SyncLists {
        public ArrayList<Contact> addList = new ArrayList<>();
        public ArrayList<String> delList = new ArrayList<>();
    }

    public AndroidContacts(String accountType) {
        mAccountType = accountType;
    }

    /**
     * Fetched from the application instance on each call, so the static dump can use it as well.
     */
    private static ContentResolver resolver() {
        return MobileClientApp.getInstance().getContentResolver();
    }

    /**
     * With the sync adapter flag the provider takes the caller as the account's sync adapter, so
     * sync columns may be written and deletes remove rows outright instead of only flagging them
     * deleted.
     */
    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    // this account's raw contacts
    private Uri accountUri() {
        // The username is read on every call, so after a login change queries and deletes address
        // the new user's account.
        return asSyncAdapter(RawContacts.CONTENT_URI).buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, UserInfo.getUsername())
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, mAccountType).build();
    }

    /**
     * Changes when either the name or the number changes, e.g. name Test 1 and number 123 give
     * "Test 1|123"; a null part becomes the text null.
     */
    private static String mark(Contact contact) {
        return contact.getFullName() + "|" + contact.getNumber();
    }

    // column values of this account's raw contacts
    private List<String[]> query(String... columns) {
        List<String[]> rows = new ArrayList<>();
        Cursor c = resolver().query(accountUri(), columns, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = c.getString(i);
                }
                rows.add(row);
            }
            c.close();
        }
        return rows;
    }

    /**
     * A failing batch is only logged, so callers such as removeWithLimit cannot tell whether the
     * writes happened.
     */
    private void apply(ArrayList<ContentProviderOperation> ops) {
        try {
            resolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "applyBatch: " + e);
        }
    }

    /**
     * Counts by loading every row id of the account.
     */
    public int getCount() {
        return query(RawContacts._ID).size();
    }

    /**
     * Adds the contacts in one batch: a raw contact each, with its structured name and number.
     */
    public void add(List<Contact> contacts) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (Contact contact : contacts) {
            // Position of this contact's raw contact insert in the batch; both data rows refer
            // back to it, so the provider fills in the id that insert creates. With three
            // operations per contact, the second contact's back is 3.
            int back = ops.size();
            ops.add(ContentProviderOperation.newInsert(accountUri())
                    .withValue(RawContacts.ACCOUNT_NAME, UserInfo.getUsername())
                    .withValue(RawContacts.ACCOUNT_TYPE, mAccountType)
                    .withValue(RawContacts.SOURCE_ID, contact.getId())
                    .withValue(RawContacts.SYNC1, mark(contact)).build());
            ops.add(ContentProviderOperation.newInsert(asSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, back)
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, contact.getFullName()).build());
            ops.add(ContentProviderOperation.newInsert(asSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, back)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, contact.getNumber())
                    .withValue(Phone.TYPE, Phone.TYPE_WORK).build());
        }
        apply(ops);
    }

    /**
     * One delete per source id, each limited to this account.
     */
    public void removeList(ArrayList<String> sourceIds) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (String id : sourceIds) {
            ops.add(ContentProviderOperation.newDelete(accountUri())
                    .withSelection(RawContacts.SOURCE_ID + "=?", new String[]{id}).build());
        }
        apply(ops);
    }

    /**
     * Removes up to limit raw contacts, all for 0.
     *
     * @return how many went
     */
    public int removeWithLimit(int limit) {
        List<String[]> rows = query(RawContacts._ID);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (String[] row : rows) {
            // A limit of 0 or less never stops the loop, so every row is queued; e.g. limit 2 with
            // five rows queues two deletes.
            if (limit > 0 && ops.size() == limit) {
                break;
            }
            ops.add(ContentProviderOperation.newDelete(accountUri())
                    .withSelection(RawContacts._ID + "=?", row).build());
        }
        apply(ops);
        // Returns the number queued, even if the batch then failed.
        return ops.size();
    }

    /**
     * delList: the source ids whose contact left the address book or changed;
     * addList: the address book contacts that Android lacks as they are now.
     */
    public SyncLists calculateSyncLists() {
        // Maps each source id to its stored mark; ids still left after the loop have no contact in
        // the address book.
        Map<String, String> marks = new HashMap<>();
        for (String[] row : query(RawContacts.SOURCE_ID, RawContacts.SYNC1)) {
            marks.put(row[0], row[1]);
        }
        SyncLists lists = new SyncLists();
        for (Contact contact : Data.getAddressBook().getContactListRaw()) {
            // Removing both reads the stored mark and drops the id, so only stale ids remain in
            // the map afterwards.
            String mark = marks.remove(contact.getId());
            // A missing stored mark (null) never equals a built mark: such a contact is only
            // added, while a changed one is also deleted.
            if (!mark(contact).equals(mark)) {
                lists.addList.add(contact);
                if (mark != null) {
                    lists.delList.add(contact.getId());
                }
            }
        }
        lists.delList.addAll(marks.keySet());
        return lists;
    }

    /**
     * Logs every raw contact.
     */
    public static void dump() {
        // Queries raw contacts of every account, not just this one.
        String[] columns = {RawContacts._ID, RawContacts.ACCOUNT_TYPE, RawContacts.SOURCE_ID, RawContacts.SYNC1};
        Cursor c = resolver().query(RawContacts.CONTENT_URI, columns, null, null, null);
        while (c != null && c.moveToNext()) {
            ClientLog.d(LOG_TAG, "raw contact " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Adds count numbered test contacts.
     */
    public void addTests(int count) {
        List<Contact> contacts = new ArrayList<>();
        // Ids run test1 to testcount, and each number ends in its index.
        for (int i = 1; i <= count; i++) {
            contacts.add(new Contact("test" + i, "Test " + i, "+49301234" + i));
        }
        add(contacts);
    }
}
