/*
 * On each broadcast it receives, runs the contact import dialog's background task inside
 * onReceive, on the app's main thread.
 */
package quatezo.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import quatezo.android.contacts.ContactImportDialog;

/**
 * The contact import's background monitor alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ContactImportDialog.getInstance().backgroundTask();
    }
}
