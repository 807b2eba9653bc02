// Stand-in for the Android contacts provider (authority com.android.contacts) under Robolectric:
// raw contacts and data kept in memory, no SQLite; just the queries, inserts, deletes and batches
// that AndroidContacts makes, each notifying the changed URI as the device's provider does (a batch
// through its inserts and deletes). Register it with Robolectric.setupContentProvider.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactsProvider extends ContentProvider {
    private final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private List<ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new ArrayList<>());
    }

    // the account query parameters, and a selection of "column=?" terms joined by AND
    private static boolean matches(Uri uri, ContentValues row, String selection, String[] args) {
        for (String key : new String[]{RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE}) {
            String value = uri.getQueryParameter(key);
            if (value != null && !value.equals(row.getAsString(key))) {
                return false;
            }
        }
        String[] terms = selection == null ? new String[0] : selection.split(" AND ");
        for (int i = 0; i < terms.length; i++) {
            if (!args[i].equals(row.getAsString(terms[i].replace("=?", "").trim()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : table(uri)) {
            if (matches(uri, row, selection, args)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(BaseColumns._ID, nextId);
        table(uri).add(row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, nextId++);
    }

    /**
     * Deleting a raw contact deletes its data too.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        int count = 0;
        for (Iterator<ContentValues> it = table(uri).iterator(); it.hasNext(); ) {
            ContentValues row = it.next();
            if (matches(uri, row, selection, args)) {
                it.remove();
                count++;
                tables.getOrDefault("data", new ArrayList<>())
                        .removeIf(d -> row.getAsLong(BaseColumns._ID).equals(d.getAsLong(Data.RAW_CONTACT_ID)));
            }
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
