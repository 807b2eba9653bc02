/*
 * Builds one shared sync adapter when the service starts and returns its binder on bind, through
 * which the system drives syncs.
 */
package quatezo.android.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import quatezo.android.app.ClientLog;

/**
 * Service to handle Account sync. It instantiates the syncadapter and returns its
 * IBinder.
 */
public class ContactsSyncService extends Service {
	private static final String LOG_TAG = "ContactsSyncService";
	/**
	 * Guards the null check and assignment so the static adapter is created once, even across
	 * service instances.
	 */
	private static final Object sSyncAdapterLock = new Object();
	private static ContactsSyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		ClientLog.i(LOG_TAG, "onCreate");
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		ClientLog.i(LOG_TAG, "onBind");
		// Android calls onCreate before onBind, so the adapter is already set here.
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
