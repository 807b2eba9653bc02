package quatezo.android.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.app.ecotel.R;
import quatezo.android.util.AndroidContacts;
import quatezo.android.util.Utilities;

/**
 * Define a sync adapter for the app.
 *
 * <p>This class is instantiated in {@link ContactsSyncService}, which also binds
 * SyncAdapter to the system.
 *
 * <p>The system calls onPerformSync() via an RPC call through the IBinder
 * object supplied by SyncService.
 */
public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

	private static final String LOG_TAG = "ContactsSyncAdapter";
	ContentResolver contentResolver;
	
	//
	// constructors --------------------------------------------------------------------------------
	//

	/**
	 * Set up the sync adapter
	 */
	public ContactsSyncAdapter(Context context, boolean autoInitialize) {
		// With autoInitialize set, the framework marks the account syncable when its syncable
		// state is still unknown.
		super(context, autoInitialize);
		ClientLog.i(LOG_TAG, "ContactsSyncAdapter instance");
		contentResolver = context.getContentResolver();
	}

	/**
	 * Set up the sync adapter, optionally allowing parallel syncs
	 */
	public ContactsSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		ClientLog.i(LOG_TAG, "ContactsSyncAdapter instance");
		contentResolver = context.getContentResolver();
	}

	/**
	 * Called by the Android system in response to a request to run the sync adapter.
	 * AbstractThreadedSyncAdapter calls this on a background thread.
	 *
	 * <p>Runs the contact import task and logs the resulting number of contacts
	 * of this account type.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
	                          ContentProviderClient provider, SyncResult syncResult) {

		ClientLog.i(LOG_TAG, "onPerformSync auth=" + authority);
		for (String s : extras.keySet()) {
			ClientLog.d(LOG_TAG, "onPerformSync key=" + s);
		}

		ContactImportDialog.getInstance().backgroundTask();
		AndroidContacts ac = new AndroidContacts(getAccountType());
		ClientLog.i(LOG_TAG, "android contact count=" + ac.getCount());
	}
	
	/**
	 * Helper method to return the account type
	 */
	public static String getAccountType() {
		return Utilities.getString(R.string.auth_type);
	}

	/**
	 * Create the sync account for the current user
	 *
	 * @param context The application context
	 */
	public static Account createSyncAccount(Context context) {
		String acctType = getAccountType();
		ClientLog.i(LOG_TAG, "createSyncAccount type=" + acctType);
		// Create the account type and default account
		Account newAccount = new Account(UserInfo.getUsername(), acctType);
		// Get an instance of the Android account manager
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

		// first get rid of any previous accounts of same type
		Account accs[] = accountManager.getAccountsByType(acctType);
		// Accounts of this type held by another username are removed, so the device keeps at most
		// the current user's account. The current user's existing account is kept, and adding it
		// again below then returns false.
		for (Account a : accs) {
			ClientLog.i(LOG_TAG, "existing account " + a.toString());
			if (!a.name.equals(UserInfo.getUsername()))
				if (a.type.equals(acctType)) {
					boolean ret = accountManager.removeAccountExplicitly(a);
					ClientLog.i(LOG_TAG, "removeAccount result=" + ret);
				}
		}
		// then add the new account
		if (accountManager.addAccountExplicitly(newAccount, null, null)) {
			ClientLog.i(LOG_TAG, "account added");
		} else {
			ClientLog.i(LOG_TAG, "account not added");
		}
		// The account is marked syncable for the contacts authority but not synced on content
		// changes; syncing is driven only by the periodic schedule added below.
		ContentResolver.setIsSyncable(newAccount, ContactsContract.AUTHORITY, 1);
		ContentResolver.setSyncAutomatically(newAccount, ContactsContract.AUTHORITY, false);
		Bundle params = new Bundle();
		// The device-wide auto-sync setting must be on for the periodic sync below to run, as
		// setSyncStatus also sets it when syncing is enabled.
		ContentResolver.setMasterSyncAutomatically(true);
		// The interval is in seconds. Extras must match exactly for removePeriodicSync to find the
		// entry again, so an empty Bundle is used here and in setSyncStatus.
		ContentResolver.addPeriodicSync(newAccount, ContactsContract.AUTHORITY, params, ContactImportDialog.SYNC_INTERVAL.intValue());
		return newAccount;
	}
	
	public static void setSyncStatus(Context context, boolean enable, long interval) {
		ClientLog.i(LOG_TAG, "setSyncStatus: enable=" + enable + " interval=" + interval);
		Account account = getMyAccount(context);
		if (account == null) {
			ClientLog.e(LOG_TAG, "setSyncStatus: no account");
			return;
		}
		if (enable) {
	        // Re-adding with the same account, authority and extras only updates the interval of
	        // the existing periodic sync, so repeated calls never stack schedules.
	        ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(), interval);
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
			ContentResolver.setMasterSyncAutomatically(true);
			ClientLog.i(LOG_TAG, "sync enabled, interval=" + interval);
		} else {
			List<PeriodicSync> syncList = ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY);
			// Each entry is removed by its own extras, so schedules registered with any extras are
			// all cleared.
			for (PeriodicSync pSync : syncList) {
				ContentResolver.removePeriodicSync(account, ContactsContract.AUTHORITY, pSync.extras);
			}
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);
			ClientLog.i(LOG_TAG, "sync disabled");
		}
	}
	
	/**
	 * Delete a sync account for the sync adapter
	 *
	 * @param context The application context
	 */
	public static void deleteSyncAccount(Context context) {
		String acctType = context.getString(R.string.auth_type);
		ClientLog.i(LOG_TAG, "deleteSyncAccount type=" + acctType);
		// Get an instance of the Android account manager
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

		// first get list of all previous accounts of same type
		Account accs[] = accountManager.getAccountsByType(acctType);
		boolean result;
		for (Account a : accs) {
			ClientLog.i(LOG_TAG, "existing account " + a.toString());
			if (a.name.equals(UserInfo.getUsername()))
				if (a.type.equals(acctType)) {
					result = accountManager.removeAccountExplicitly(a);
					ClientLog.i(LOG_TAG, "removeAccount result=" + result);
				}
		}
	}
	
	/**
	 * Returns true if a periodic sync is registered for the user's account.
	 */	
	public static boolean isSyncEnabled(Context context) {
		boolean result = false;
		Account account = getMyAccount(context);
		if (account != null) {
			// Only the presence of a periodic sync counts. A freshly created account reports true
			// even though automatic sync was left off.
			List<PeriodicSync> list = ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY);
			result =  list != null && !list.isEmpty();
		}
		ClientLog.i(LOG_TAG, "isSyncEnabled: " + result);
		return result;
	}
	
	/**
	 * Helper method to get access to account
	 */
	private static Account getMyAccount(Context context) {
		String acctType = context.getString(R.string.auth_type);
		ClientLog.i(LOG_TAG, "getMyAccount type=" + acctType);
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		Account accs[] = accountManager.getAccountsByType(acctType);
		for (Account a : accs) {
			ClientLog.i(LOG_TAG, "getMyAccount: existing account " + a.toString());
			// The match is on the current username. If the user has changed since the account was
			// created, this returns null and callers do nothing.
			if (a.name.equals(UserInfo.getUsername())) {
				if (a.type.equals(acctType)) {
					ClientLog.i(LOG_TAG, "found it");
					return a;
				}
			}
		}
		ClientLog.i(LOG_TAG, "no account");
		return null;
	}
}
