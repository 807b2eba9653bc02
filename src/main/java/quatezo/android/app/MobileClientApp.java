/*
 * Application subclass that, on process start, records itself as the shared instance and builds
 * the one PalService. It then watches the Android raw contacts, starts the contact import monitor
 * and applies the stored user's settings. Other classes reach the context through getInstance(),
 * which yields null until onCreate has run. The contacts observer is a single static instance, so
 * register and unregister always act on the same object.
 */
package quatezo.android.app;

import android.app.Application;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.provider.ContactsContract;

import quatezo.android.contacts.ContactImportDialog;
import quatezo.android.contacts.ContactsSyncAdapter;
import quatezo.android.service.PalService;
import quatezo.android.service.PalServiceListener;

public class MobileClientApp extends Application {
    private static final String LOG_TAG = "MobileClientApp";
    private static MobileClientApp sInstance;
    public static PalService sPalService;

    // Re-reads the imported count when the Android contacts change
    private static final ContentObserver sContactsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            ContactImportDialog.getInstance().readNumberImportedContacts();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the observer registration and UserInfo's preference reads both go
        // through sInstance.
        sInstance = this;
        sPalService = new PalService();
        // After this, every change under the raw contacts URI makes the import dialog re-read its
        // imported count.
        registerLocalContentObservers();
        ContactImportDialog.getInstance().startBackgroundMonitor();
        // Runs last, after sPalService exists, because it may send the address book request
        // through it.
        applyUserSettings();
    }

    /**
     * For the stored user: creates the sync account for the username (dropping another user's)
     * and asks the server for the address book.
     */
    public void applyUserSettings() {
        if (!UserInfo.getUsername().isEmpty()) {
            ContactsSyncAdapter.createSyncAccount(this);
        }
        // A missing server URL or no connected network skips the request; the sync account step
        // above does not depend on either.
        if (AppUtility.canSendPalRequests()) {
            sPalService.palGetAddressBookComplete(new PalServiceListener());
        }
    }

    public static MobileClientApp getInstance() {
        return sInstance;
    }

    public static String getMobileClientVersionName() {
        try {
            // Flag 0 asks for no extra package data; only the installed package's versionName is
            // read.
            return sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ClientLog.e(LOG_TAG, "no version name");
            return "";
        }
    }

    public static void registerLocalContentObservers() {
        // true also reports changes under descendant URIs of the raw contacts URI.
        sInstance.getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, sContactsObserver);
    }

    public static void unregisterLocalContentObservers() {
        sInstance.getContentResolver().unregisterContentObserver(sContactsObserver);
    }
}
