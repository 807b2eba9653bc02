/*
 * Robolectric tests of importing the app's address book into Android contacts through the sync
 * adapter, the import dialog's buttons and the alarm receiver, plus the authenticator service
 * declaration and sync account handling. setUp registers the in-memory contacts provider under
 * ContactsContract.AUTHORITY, stores username "alice" with contact import on, and builds an
 * AndroidContacts for the sync account type that tests use to count and compare imported contacts.
 * Imports run on a worker that the ContactImportDialog singleton reports through isRunning, so
 * each test calls waitForWorker before asserting. Data.getAddressBook() is the shared source the
 * imports copy from.
 */
package quatezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.ecotel.R;
import quatezo.android.contacts.AuthenticatorService;
import quatezo.android.contacts.ContactImportDialog;
import quatezo.android.contacts.ContactsSyncAdapter;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.receivers.AlarmReceiver;
import quatezo.android.util.AndroidContacts;
import stubs.ContactsProvider;
import stubs.RestServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactsTest.CopyingContentResolver.class)
public class ContactsTest {
    /** Hands out copies of the periodic syncs, as the platform's IPC does. */
    @Implements(ContentResolver.class)
    public static class CopyingContentResolver extends ShadowContentResolver {
        @Implementation
        protected static List<PeriodicSync> getPeriodicSyncs(Account account, String authority) {
            // Returning a new ArrayList means code under test that changes the returned list
            // cannot alter the syncs the shadow has stored.
            return new ArrayList<>(ShadowContentResolver.getPeriodicSyncs(account, authority));
        }
    }

    /**
     * One instance shared by the whole app; its isRunning state is what the waits below poll.
     */
    private final ContactImportDialog dialog = ContactImportDialog.getInstance();
    private MobileClientApp app;
    private AndroidContacts android;

    @Before
    public void setUp() {
        app = MobileClientApp.getInstance();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "alice")
                .putBoolean("contactImport", true).commit();
        // Reads and writes only contacts of the sync adapter's account type in the provider
        // registered above.
        android = new AndroidContacts(ContactsSyncAdapter.getAccountType());
    }

    private static List<Contact> contacts(String... idNames) {
        List<Contact> list = new ArrayList<>();
        for (String idName : idNames) {
            // The id is the first character, so "Ann" and "Ann Lee" share id "A". The number is
            // "+49" plus the name length: "Ann" gives "+493" and "Ann Lee" gives "+497".
            list.add(new Contact(idName.substring(0, 1), idName, "+49" + idName.length()));
        }
        return list;
    }

    private void waitForWorker() throws InterruptedException {
        // Polls at most 1000 times 10 ms, about ten seconds, then fails if a worker is still
        // running. Idling the main looper afterwards runs UI callbacks the worker posted.
        for (int i = 0; i < 1000 && dialog.isRunning(); i++) {
            Thread.sleep(10);
        }
        assertFalse(dialog.isRunning());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog openDialog() {
        MainPhoneActivity activity = Robolectric.setupActivity(MainPhoneActivity.class);
        // getLatestDialog gives the dialog most recently shown under Robolectric, or null if the
        // menu click showed none, in which case the callers fail on a null dialog.
        shadowOf(activity).clickMenuItem(R.string.settings_android_import_contacts);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void syncAdapterRunImportsTheAddressBook() throws Exception {
        Data.getAddressBook().setContactList(contacts("Ann", "Bob", "Cid"));
        // The sync runs for account "alice" of type "t" with no provider client; the test expects
        // the work to start on the dialog's worker.
        new ContactsSyncAdapter(app, true).onPerformSync(new Account("alice", "t"), new Bundle(),
                ContactsContract.AUTHORITY, null, new SyncResult());
        waitForWorker();
        assertEquals(3, android.getCount());
        assertTrue(UserInfo.getLastContactImport() > 0);
    }

    @Test
    public void dialogSyncDeleteImportAndClose() throws Exception {
        // The device starts with Ann and Bob and the address book holds Ann Lee and Cid. After the
        // sync the device must hold exactly the book's two, so calculateSyncLists finds nothing to
        // add or delete.
        android.add(contacts("Ann", "Bob"));
        Data.getAddressBook().setContactList(contacts("Ann Lee", "Cid"));
        AlertDialog alert = openDialog();
        alert.findViewById(R.id.buttonSync).performClick();
        waitForWorker();
        AndroidContacts.SyncLists lists = android.calculateSyncLists();
        assertEquals(2, android.getCount());
        assertEquals(0, lists.addList.size() + lists.delList.size());

        alert.findViewById(R.id.buttonDelete).performClick();
        waitForWorker();
        assertEquals(0, android.getCount());

        // The account must exist and syncing be off first; otherwise the import button's effect on
        // isSyncEnabled could not be seen.
        ContactsSyncAdapter.createSyncAccount(app);
        ContactsSyncAdapter.setSyncStatus(app, false, 0);
        alert.findViewById(R.id.buttonImport).performClick();
        assertTrue(ContactsSyncAdapter.isSyncEnabled(app));

        // closing keeps whether contacts are imported, re-read when they change outside the dialog
        android.add(contacts("Dan"));
        // Dan is added outside the dialog just before closing, and the import setting must still
        // read true afterwards.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserInfo.isContactImport());
    }

    @Test
    public void clickWhileAWorkerRunsShowsTheBusyToast() throws Exception {
        // Sixty names whose first characters run upward from 'A' give sixty distinct ids. The test
        // relies on this many contacts keeping the sync worker busy when the delete click arrives.
        String[] names = new String[60];
        Arrays.setAll(names, i -> (char) ('A' + i) + "name");
        Data.getAddressBook().setContactList(contacts(names));
        AlertDialog alert = openDialog();
        alert.findViewById(R.id.buttonSync).performClick();
        // A second click while the worker runs should only show the busy toast. The count of 60
        // below confirms the delete did not run.
        alert.findViewById(R.id.buttonDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.settings_android_import_contacts_in_progress), ShadowToast.getTextOfLatestToast());
        waitForWorker();
        assertEquals(60, android.getCount());
        // Closing the dialog ends the test with the dialog dismissed, the same as in the other
        // dialog test.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmFetchesTheAddressBookAndImportsIt() throws Exception {
        File json = File.createTempFile("addressbook", ".json");
        json.deleteOnExit();
        // Two contacts, so the loop below can wait for a count of 2.
        Files.write(json.toPath(), "[{\"id\":1,\"name\":\"Ann\",\"number\":\"+4930\"},{\"id\":2,\"name\":\"Bob\",\"number\":\"+4931\"}]"
                .getBytes(StandardCharsets.UTF_8));
        HttpServer server = RestServer.start(0, json.toPath());
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("serverUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/v1").commit();
            // The receiver is given an empty intent; it is expected to fetch the address book from
            // serverUrl and then import it.
            new AlarmReceiver().onReceive(app, new Intent());
            // This first waits for both contacts to appear because the fetch happens before the
            // worker starts. Polling isRunning alone could return before the import has begun.
            for (int i = 0; i < 1000 && android.getCount() < 2; i++) {
                Thread.sleep(10);
            }
            waitForWorker();
        } finally {
            server.stop(0);
        }
        assertEquals(2, android.getCount());
        assertEquals("Bob", Data.getAddressBook().getContactListRaw().get(1).getFullName());
        // The expected value is the Server header that RestServer puts on every response.
        assertEquals("RestServer 1.0", ServerInfo.getServerAboutVersion());
    }

    @Test
    public void authenticatorServesTheAccountType() throws Exception {
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // Takes the first service in the app's package that handles the authenticator intent; if
        // the manifest declares none, get(0) throws.
        ServiceInfo info = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(AuthenticatorService.class.getName(), info.name);
        XmlResourceParser xml = info.loadXmlMetaData(app.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
        while (xml.next() != XmlResourceParser.START_TAG) {
            // to the account-authenticator element
        }
        // accountType is a resource reference, so the value read is a string resource id, with 0
        // if the attribute is missing, and the string is resolved through the app.
        assertEquals(ContactsSyncAdapter.getAccountType(),
                app.getString(xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0)));
        assertNotNull(Robolectric.setupService(AuthenticatorService.class).onBind(intent));
    }

    @Test
    public void syncAccount() {
        AccountManager accounts = AccountManager.get(app);
        String type = ContactsSyncAdapter.getAccountType();
        // The account is named from the stored username, "alice" from setUp.
        ContactsSyncAdapter.createSyncAccount(app);
        assertEquals("alice", accounts.getAccountsByType(type)[0].name);
        assertTrue(ContactsSyncAdapter.isSyncEnabled(app));
        // the periodic sync can run
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        // Turning sync off and on again checks that both directions change what isSyncEnabled and
        // getSyncAutomatically report.
        ContactsSyncAdapter.setSyncStatus(app, false, 0);
        assertFalse(ContactsSyncAdapter.isSyncEnabled(app));
        ContactsSyncAdapter.setSyncStatus(app, true, 3600);
        assertTrue(ContentResolver.getSyncAutomatically(accounts.getAccountsByType(type)[0], ContactsContract.AUTHORITY));
        // another user's account replaces it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "bob").commit();
        // After the username changes, a second call must leave one account of the type, not add a
        // second one.
        ContactsSyncAdapter.createSyncAccount(app);
        assertEquals(1, accounts.getAccountsByType(type).length);
        // the UC1000 debug button deletes it
        ShadowBuild.setModel("UC1000");
        // openDialog starts a new activity after the model change, so the dialog it shows sees the
        // new model.
        openDialog().findViewById(R.id.buttonSADelete).performClick();
        assertEquals(0, accounts.getAccountsByType(type).length);
    }
}
