/*
 * Copies the app's address book into the Android contacts store under the sync adapter's account
 * type, from one shared instance that drives both a settings dialog and a background check.
 * Imports and removals run on a worker thread started by startThread, which uses mThreadRunning
 * both as the single-run guard and as the cancel flag that the import and remove loops poll. While
 * the dialog is open, the worker posts progress to a Handler created in showWithListener, and each
 * posted task re-checks mAlertDialog because the dialog can close in between. UserInfo's
 * last-import time is zeroed when doImportList or the full doRemove starts. It is stamped when an
 * import finishes uncancelled or a background check finds nothing to do, and isOutdated and
 * updateAndroidProgress both read it.
 */
package quatezo.android.contacts;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.ecotel.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.receivers.AlarmReceiver;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.util.AndroidContacts;
import quatezo.android.util.AndroidSystem;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

/**
 * The single instance is created when the class is first loaded, so the private constructor reads
 * both contact counts at that moment and the first access already touches the address book and the
 * Android store.
 */
public class ContactImportDialog {
    private static final String LOG_TAG = ContactImportDialog.class.getSimpleName();
    /**
     * Passed to ContactsSyncAdapter.setSyncStatus as the periodic sync interval whenever sync is
     * switched on; switching off passes 0 instead.
     */
    public static final Integer SYNC_INTERVAL = 86400;    // 1 day, in seconds
    private static final ContactImportDialog instance = new ContactImportDialog();
    /**
     * Repeat interval of the background alarm: two days, 2 × 86,400,000 = 172,800,000 ms,
     * scheduled inexactly so the system may shift each firing.
     */
    private final long INTERVAL = AlarmManager.INTERVAL_DAY * 2;
    /**
     * Claimed with compareAndSet in startThread so only one worker runs; clearing it from
     * terminateThread makes the import and remove loops stop at their next check.
     */
    private AtomicBoolean mThreadRunning = new AtomicBoolean(false);
    /**
     * Written before the worker starts and reset to NONE when it ends; closeDialog reads it to let
     * a background import outlive the dialog.
     */
    private Operation mCurrentOperation;        // start-stop button is active for this operation
    private enum Operation {
        NONE, SYNC, IMPORT, IMPORT_BACKGROUND, REMOVE, ADDTEST, REMOVETEST
    }

    private Handler mHandler;
    /**
     * Holds the contacts written under the sync adapter's account type; its count is the imported
     * number shown in the dialog and compared in isOutdated.
     */
    private AndroidContacts mAndroidContacts;       // account is constructor dependent!
    /**
     * Separate store under another account type, used only by the debug add and remove actions, so
     * test rows are counted apart from imported contacts.
     */
    private AndroidContacts mAndroidTestContacts;
    private Context mContext;
    /**
     * Size of the app's raw address book, re-read in the constructor, isOutdated and
     * showWithListener; it is also the maximum of both progress bars.
     */
    private int mNumberContacts;
    /**
     * Count of contacts in the Android store, refreshed by the worker and by tasks posted to the
     * UI thread; closeDialog uses it to decide the import setting.
     */
    private int mNumberImportedContacts;
    private Button mButtonImport;
    private ProgressBar progressBar;
    private ProgressBar mProgressBarAndroid;
    private TextView mTextAvailableContacts;
    private TextView mTextImportedContacts;
    private TextView mTextTestContacts;
    private TextView mTextImportName;
    private TextView mTextImportPercent;
    /**
     * Set once by startBackgroundMonitor; while non-null, later calls return without scheduling a
     * second alarm.
     */
    private Intent mAlarmReceiverIntent;
    /**
     * Null means no dialog is open; every posted UI task checks this before touching views.
     */
    private AlertDialog mAlertDialog;

    private ContactImportDialog() {
        mAndroidContacts = new AndroidContacts(ContactsSyncAdapter.getAccountType());
        mAndroidTestContacts = new AndroidContacts("com.teles.debug");
        mNumberContacts = Data.getAddressBook().getContactListRaw().size();
        mNumberImportedContacts = mAndroidContacts.getCount();
        mAlarmReceiverIntent = null;
        mAlertDialog = null;
        ClientLog.i(LOG_TAG, "Android contacts=" + mNumberImportedContacts + " App contacts=" + mNumberContacts);
    }

    public static ContactImportDialog getInstance() {
        return instance;
    }

    /**
     * True only when import is enabled, the app has contacts, the counts differ, and at least a
     * day has passed since the last stamp. Example: 300 app contacts, 280 imported and a stamp 25
     * hours old give true, while a stamp 3 hours old gives false. A stamp of 0, left by a
     * cancelled or running import, always passes the time test. Both counts are refreshed as a
     * side effect.
     */
    private boolean isOutdated() {
        if (!UserInfo.isContactImport())
            return false;
        mNumberImportedContacts = mAndroidContacts.getCount();
        mNumberContacts = Data.getAddressBook().getContactListRaw().size();
        ClientLog.i(LOG_TAG, "isOutdated: " + mNumberContacts + " vs " + mNumberImportedContacts);
        if (mNumberContacts > 0 && mNumberContacts != mNumberImportedContacts) {
            ClientLog.i(LOG_TAG, "lastImport=" + UserInfo.getLastContactImport() + " currentTime=" + System.currentTimeMillis());
            return (UserInfo.getLastContactImport() + AlarmManager.INTERVAL_DAY) <= System.currentTimeMillis();
        }
        return false;
    }

    /**
     * Refreshes the cached count from the store; the debug status line shows the result.
     */
    public int readNumberImportedContacts() {
        mNumberImportedContacts = mAndroidContacts.getCount();
        return mNumberImportedContacts;
    }

    public void show(Context context) {
        showWithListener(context, null);
    }

    /**
     * Must be called on a thread with a Looper, normally the UI thread, because the Handler
     * created here is where the worker posts its progress. The listener is handed to closeDialog,
     * which invokes it unless a background import is the current operation.
     */
    public void showWithListener(Context context, final GenericListener listener) {
        ClientLog.d(LOG_TAG, "showWithListener: context=" + context + " listener=" + listener);
        mContext = context;
        mHandler = new Handler();
        mNumberContacts = Data.getAddressBook().getContactListRaw().size();
        ClientLog.i(LOG_TAG, "show: Android contacts=" + mAndroidContacts.getCount() + " App contacts=" + mNumberContacts);

        // setup dialog layout
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contactImport = li.inflate(R.layout.contact_import, null);
        progressBar = (ProgressBar) contactImport.findViewById(R.id.progressBar);
        progressBar.setIndeterminate(false);
        // Both bars use the app's contact count as their maximum, so a progress equal to it fills
        // the bar.
        progressBar.setMax(mNumberContacts);
        mTextAvailableContacts = (TextView) contactImport.findViewById(R.id.textAvailableContacts);
        mTextImportName = (TextView) contactImport.findViewById(R.id.textImportName);
        mTextImportPercent = (TextView) contactImport.findViewById(R.id.textImportPercent);
        mProgressBarAndroid = (ProgressBar) contactImport.findViewById(R.id.progressBarAndroid);
        mProgressBarAndroid.setIndeterminate(false);
        mProgressBarAndroid.setMax(mNumberContacts);
        mTextImportedContacts = (TextView) contactImport.findViewById(R.id.textImportedContacts);
        mTextTestContacts = (TextView) contactImport.findViewById(R.id.textTestContacts);

        ImportDialogButtonListener buttonListener = new ImportDialogButtonListener();
        mButtonImport = (Button) contactImport.findViewById(R.id.buttonImport);
        mButtonImport.setOnClickListener(buttonListener);
        contactImport.findViewById(R.id.buttonSync).setOnClickListener(buttonListener);
        contactImport.findViewById(R.id.buttonDelete).setOnClickListener(buttonListener);

        // additional debug functionality
        if (AppUtility.isUC1000()) {
            contactImport.findViewById(R.id.layoutDebug).setVisibility(View.VISIBLE);
            contactImport.findViewById(R.id.buttonDump).setOnClickListener(buttonListener);
            contactImport.findViewById(R.id.buttonAdd1000).setOnClickListener(buttonListener);
            contactImport.findViewById(R.id.buttonRemove1000).setOnClickListener(buttonListener);
            mTextTestContacts.setText("" + mAndroidTestContacts.getCount());
            contactImport.findViewById(R.id.layoutSyncAdapter).setVisibility(View.VISIBLE);
            contactImport.findViewById(R.id.buttonSAEnable).setOnClickListener(buttonListener);
            contactImport.findViewById(R.id.buttonSADelete).setOnClickListener(buttonListener);
            contactImport.findViewById(R.id.buttonSASync).setOnClickListener(buttonListener);
            String value = ContactsSyncAdapter.isSyncEnabled(context) ? "enabled " : "disabled ";
            value += readNumberImportedContacts();
            mTextTestContacts.setText(value);
        }

        // These read the views bound above, so they must stay after the layout setup.
        updateAndroidProgress();
        updateProgress();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AppUtility.getDialogTheme());
        builder.setTitle(mContext.getString(R.string.settings_android_import_contacts));
        builder.setMessage(mContext.getString(R.string.settings_android_import_desc));
        builder.setCancelable(true);
        builder.setView(contactImport);
        builder.setNegativeButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ClientLog.d(LOG_TAG, "onClose");
                // Close and cancel take the same path, so both the Close button and a back-press
                // end a foreground operation.
                closeDialog(listener);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ClientLog.d(LOG_TAG, "onCancel");
                closeDialog(listener);
            }
        });

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private boolean isDialogOpen() {
        return mAlertDialog != null;
    }

    /**
     * A background import keeps running after the dialog goes, while any other operation is
     * cancelled through the shared flag. The import setting is persisted as whether any contacts
     * were counted, so a finished removal leaving 0 turns it off.
     */
    private void closeDialog(GenericListener listener) {
        if (mCurrentOperation != Operation.IMPORT_BACKGROUND)
            terminateThread(listener);
        mAlertDialog = null;
        UserInfo.setContactImport(mNumberImportedContacts != 0);
        UserInfo.makePersistant();
        ClientLog.i(LOG_TAG, "closeDialog: import setting " + UserInfo.isContactImport());
    }

    /**
     * Schedules an inexact repeating broadcast to AlarmReceiver, first about fifteen minutes from
     * now on the elapsed-realtime clock, then every INTERVAL. ELAPSED_REALTIME alarms do not wake
     * a sleeping device, so a firing may wait until it wakes. Existing Android contacts switch the
     * import setting on first.
     */
    public void startBackgroundMonitor() {
        ClientLog.i(LOG_TAG, "startBackgroundMonitor");
        if (mAlarmReceiverIntent != null) {
            ClientLog.w(LOG_TAG, "startBackgroundMonitor: already running");
            return;
        } else if (mAndroidContacts.getCount() > 0) {
            UserInfo.setContactImport(true);
            UserInfo.makePersistant();
        }
        mAlarmReceiverIntent = new Intent(MobileClientApp.getInstance(), AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MobileClientApp.getInstance(), 0, mAlarmReceiverIntent, AndroidSystem.addImmutableFlag(0));
        AlarmManager am = ((AlarmManager) MobileClientApp.getInstance().getSystemService(Context.ALARM_SERVICE));
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                INTERVAL, pendingIntent);
    }

    /**
     * When the service can take requests, the address book is fetched first and the import
     * decision moves to LocalPalServiceListener; otherwise it is made from the local copy.
     * Stamping the time in the idle branch makes isOutdated wait another full day.
     */
    public void backgroundTask() {
        if (AppUtility.canSendPalRequests()) {
            ClientLog.d(LOG_TAG, "background monitor request address book");
            MobileClientApp.sPalService.palGetAddressBookComplete(new LocalPalServiceListener());
        } else if (isOutdated()) {
            ClientLog.d(LOG_TAG, "background monitor needs import");
            startThread(Operation.IMPORT_BACKGROUND);
        } else {
            ClientLog.d(LOG_TAG, "background monitor nothing to do");
            UserInfo.setLastContactImport(System.currentTimeMillis());
            UserInfo.makePersistant();
        }
    }

    /**
     * Each public starter goes through startThread, so each is refused while another worker runs.
     */
    public void startBackgroundThread() {
        startThread(Operation.IMPORT_BACKGROUND);
    }

    public void startSyncThread() {
        startThread(Operation.SYNC);
    }

    public void startDeleteThread() {
        startThread(Operation.REMOVE);
    }

    /**
     * Only the caller that flips the flag from false to true starts a worker; a concurrent call
     * just logs. The Cancel label is set through the Handler, so the view is touched on the
     * dialog's thread whichever thread calls startThread.
     */
    private void startThread(Operation op) {
        if (mThreadRunning.compareAndSet(false, true)) {
            ClientLog.i(LOG_TAG, "start thread");
            // A background import goes on after the dialog closes, so only the others offer Cancel.
            if (isDialogOpen() && op != Operation.IMPORT_BACKGROUND) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(mContext.getString(R.string.cancel));
                    }});
            }
            // Written before the thread starts so closeDialog can tell whether the worker is a
            // background import.
            mCurrentOperation = op;
            new Thread(new ImportRunnable(op)).start();
        }
        else {
            ClientLog.i(LOG_TAG, "thread already running");
        }
    }

    /**
     * Clearing the flag does not stop the thread directly: the loops notice it on their next pass,
     * and run's cleanup clears it again. The listener is invoked at once, possibly before the
     * worker has exited.
     */
    private void terminateThread(final GenericListener listener) {
        mThreadRunning.set(false);
        ClientLog.i(LOG_TAG, "terminate thread");
        if (listener != null)
            listener.invoke();
    }

    /**
     * Reads false as soon as a cancel is requested, even if the worker is still finishing its
     * current batch.
     */
    public boolean isRunning() {
        return mThreadRunning.get();
    }

    /**
     * Applies the same one-day setting that the Import button uses.
     */
    public void enableSync() {
        ClientLog.i(LOG_TAG, "enableSync");
        ContactsSyncAdapter.setSyncStatus(MobileClientApp.getInstance(), true, SYNC_INTERVAL);
    }

    // disabling an enabled sync also removes the imported contacts
    public void disableSync() {
        ClientLog.i(LOG_TAG, "disableSync");
        if (ContactsSyncAdapter.isSyncEnabled(MobileClientApp.getInstance())) {
            ContactsSyncAdapter.setSyncStatus(MobileClientApp.getInstance(), false, 0);
            startThread(Operation.REMOVE);
        }
        else
            ClientLog.w(LOG_TAG, "disableSync: not enabled");
    }

    /**
     * Swaps the available-count line for the name and percent lines during an import;
     * hideImportProgress swaps them back.
     */
    private void showImportProgress() {
        mTextAvailableContacts.setVisibility(View.GONE);
        mTextImportName.setVisibility(View.VISIBLE);
        mTextImportPercent.setVisibility(View.VISIBLE);
    }

    private void hideImportProgress() {
        mTextAvailableContacts.setVisibility(View.VISIBLE);
        mTextImportName.setVisibility(View.GONE);
        mTextImportPercent.setVisibility(View.GONE);
    }

    /**
     * The app bar always appears full, because its progress and its maximum are both
     * mNumberContacts.
     */
    private void updateProgress() {
        progressBar.setProgress(mNumberContacts);
        mTextAvailableContacts.setText(mNumberContacts + " " + mContext.getString(R.string.settings_android_available_contacts));
    }

    /**
     * A non-zero last-import stamp means the last import finished, so the total app count is shown
     * instead of the live store count; for example, 600 app contacts with 590 imported still shows
     * 600.
     */
    private void updateAndroidProgress() {
        if (UserInfo.getLastContactImport() > 0) {      // last import completed, use total number
            mProgressBarAndroid.setProgress(mNumberContacts);
            mTextImportedContacts.setText(mNumberContacts + " " + mContext.getString(R.string.settings_android_imported_contacts));
        }
        else {      // import/delete in progress, use actual number
            mProgressBarAndroid.setProgress(mNumberImportedContacts);
            mTextImportedContacts.setText(mNumberImportedContacts + " " + mContext.getString(R.string.settings_android_imported_contacts));
        }
        // The label reads reimport once the store holds any contacts.
        mButtonImport.setText(mNumberImportedContacts > 0 ? mContext.getString(R.string.settings_android_reimport) : mContext.getString(R.string.settings_android_import));
    }

    /**
     * Every button is refused with a toast while any worker runs, including a background import.
     */
    private class ImportDialogButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mThreadRunning.get()) {
                ClientLog.i(LOG_TAG, "button clicked while background import running");
                Utilities.showToast(R.string.settings_android_import_contacts_in_progress);
            }
            else {
                switch (v.getId()) {
                    case R.id.buttonSync:
                        startThread(Operation.SYNC);
                        break;
                    case R.id.buttonImport:
                        // Import does not start a worker here; it switches the sync adapter on
                        // with a one-day interval.
                        ContactsSyncAdapter.setSyncStatus(mContext, true, SYNC_INTERVAL);
                        break;
                    case R.id.buttonDelete:
                        startThread(Operation.REMOVE);
                        break;
                    case R.id.buttonDump:
                        AndroidContacts.dump();
                        break;
                    case R.id.buttonAdd1000:
                        startThread(Operation.ADDTEST);
                        break;
                    case R.id.buttonRemove1000:
                        startThread(Operation.REMOVETEST);
                        break;
                    case R.id.buttonSAEnable:
                        // Toggles the adapter; switching it off also removes the imported
                        // contacts, as disableSync does.
                        if (ContactsSyncAdapter.isSyncEnabled(mContext)) {
                            ContactsSyncAdapter.setSyncStatus(mContext, false, 0);
                            startThread(Operation.REMOVE);
                        }
                        else
                            ContactsSyncAdapter.setSyncStatus(mContext, true, SYNC_INTERVAL);
                        break;
                    case R.id.buttonSADelete:
                        ContactsSyncAdapter.deleteSyncAccount(mContext);
                        break;
                    case R.id.buttonSASync:
                        // Runs the background check at once instead of waiting for the alarm.
                        backgroundTask();
                        break;
                    default:
                        ClientLog.e(LOG_TAG, "ImportDialogButtonListener: unknown id=" + v.getId());
                }
            }
        }
    }

    private class ImportRunnable implements Runnable {
        private final Operation mOperation;

        private ImportRunnable(Operation operation) {
            mOperation = operation;
        }

        /**
         * Local content observers are unregistered for the whole operation and registered again
         * afterwards. The cleanup after the switch runs for every operation, so the flag, the
         * current operation and the imported count are reset whether the work finished or was
         * cancelled.
         */
        public void run() {
            ClientLog.d(LOG_TAG, "ImportRunnable run started");
            MobileClientApp.unregisterLocalContentObservers();
            switch (mOperation) {
                case IMPORT:
                case IMPORT_BACKGROUND:
                    // Existing rows are removed before importing when the last count was non-zero;
                    // if that removal is cancelled, doImport stops at its first check.
                    if (mNumberImportedContacts > 0)
                        doRemove();
                    doImport();
                    break;
                case REMOVE:
                    doRemove();
                    break;
                case SYNC:
                    doSync();
                    break;
                case ADDTEST:
                    doAddTestContacts();
                    break;
                case REMOVETEST:
                    doRemoveTestContacts();
                    break;
                default:
                    ClientLog.e(LOG_TAG, "unknown operation " + mOperation);
                    break;
            }
            MobileClientApp.registerLocalContentObservers();
            mThreadRunning.set(false);
            mCurrentOperation = Operation.NONE;
            mNumberImportedContacts = mAndroidContacts.getCount();
            if (isDialogOpen()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {         // check again for open dialog, may have been closed..
                        if (isDialogOpen()) {
                            mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(mContext.getString(R.string.close));
                            updateAndroidProgress();
                        }
                    }
                });
            }
            ClientLog.d(LOG_TAG, "ImportRunnable run ended");
        }

        private void doImport() {       // will re-import addressBook!
            ClientLog.d(LOG_TAG, "doImport");
            doImportList(Data.getAddressBook().getContactListRaw());
        }

        private void doImportList(List<Contact> contactList) {
            ClientLog.d(LOG_TAG, "doImportList size=" + contactList.size());
            int listSize = contactList.size();
            // The batch is listSize/20 clamped to 20..50: 100 contacts give 5, raised to 20; 600
            // give 30; 2000 give 100, cut to 50.
            final int bulkSize = Math.max(Math.min(listSize/20, 50), 20);
            ClientLog.d(LOG_TAG, "listSize=" + listSize + " bulkSize=" + bulkSize);
            int i = 0;
            // j starts at the store's current count, so progress shows the store total rather than
            // the position in this list; i counts only this list, to detect its last element.
            int j = mAndroidContacts.getCount();
            ArrayList<Contact> cList = new ArrayList<>();
            if (isDialogOpen()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showImportProgress();
                    }
                });
            }
            // A zero stamp marks an import in progress, so updateAndroidProgress shows live
            // counts, and it stays zero if the import is cancelled.
            UserInfo.setLastContactImport(0);
            UserInfo.makePersistant();

            for (Contact contact: contactList) {
                if (!mThreadRunning.get())
                    break;
                j++;
                i++;
                final String name = contact.getFullName();
                cList.add(contact);
                // write contacts in groups of up to bulkSize contacts
                if (cList.size() == bulkSize || i == contactList.size()) {
                    // Example: 45 contacts with a batch of 20 are written at the 20th, 40th and
                    // 45th. On cancel, contacts buffered since the last write are not written.
                    mAndroidContacts.add(cList);
                    cList.clear();
                }
                else
                    yieldThread(20);       // yield for GC and to give review a chance to receive CPU
                if (isDialogOpen()) {
                    // Copied into a final local because the posted task runs later, after j has
                    // moved on.
                    final int showProgress = j;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(showProgress);
                            mTextImportName.setText(name);
                            // The percent is against the app total: 150 of 600 gives 25%.
                            int percent = Math.round(showProgress / (float) mNumberContacts * 100f);
                            mTextImportPercent.setText(percent + "%");
                            mNumberImportedContacts = showProgress;
                            updateAndroidProgress();
                        }
                    });
                }
            }
            if (isDialogOpen()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideImportProgress();
                        // The final count is read from the store itself, not taken from j.
                        mNumberImportedContacts = mAndroidContacts.getCount();
                        updateAndroidProgress();
                    }
                });
            }
            // Only an uncancelled run stamps the time; a cancelled one leaves 0, which makes
            // isOutdated treat the store as due.
            if (mThreadRunning.get()) {
                ClientLog.i(LOG_TAG, "Contact Import finished!");
                UserInfo.setLastContactImport(System.currentTimeMillis());
                UserInfo.makePersistant();
            } else
                ClientLog.i(LOG_TAG, "Contact Import canceled");
        }

        /**
         * Applies the difference between the store and the address book: listed deletions first,
         * then additions through doImportList, which zeroes and stamps the import time as a full
         * import does.
         */
        private void doSync() {
            ClientLog.d(LOG_TAG, "doSync: " + mAndroidContacts.getCount());
            AndroidContacts.SyncLists l = mAndroidContacts.calculateSyncLists();
            doRemove(l.delList);
            ClientLog.d(LOG_TAG, "doSync after delete: " + mAndroidContacts.getCount());
            doImportList(l.addList);
            ClientLog.d(LOG_TAG, "doSync after import: " + mAndroidContacts.getCount());
        }

        private void doRemove(ArrayList<String> list) {
            ClientLog.d(LOG_TAG, "doRemove list_size=" + list.size());
            mAndroidContacts.removeList(list);
        }

        /**
         * Deletes in batches of a tenth of the starting count, so 500 contacts go 50 at a time,
         * until removeWithLimit reports nothing removed or the flag is cleared. The stamp is
         * zeroed first so the dialog shows live counts.
         */
        private void doRemove() {
            ClientLog.d(LOG_TAG, "doRemove");
            UserInfo.setLastContactImport(0);
            UserInfo.makePersistant();
            final int bulkSize = mAndroidContacts.getCount() / 10;
            while (mAndroidContacts.removeWithLimit(bulkSize) > 0) {
                if (!mThreadRunning.get())
                    break;
                if (isDialogOpen()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mNumberImportedContacts = mAndroidContacts.getCount();
                            updateAndroidProgress();
                        }
                    });
                    yieldThread(20);       // yield for GC and to give review a chance to receive CPU
                }
            }
            // A last update after the loop shows the remaining count, also after a cancel.
            if (isDialogOpen()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mNumberImportedContacts = mAndroidContacts.getCount();
                        updateAndroidProgress();
                    }
                });
            }
        }

        /**
         * Test rows go into the separate test store; the label update is posted without a dialog
         * check because only the dialog's debug buttons start this operation.
         */
        private void doAddTestContacts() {
            ClientLog.e(LOG_TAG, "doAddTestContacts");
            final int TEST_SIZE = 1000;
            mAndroidTestContacts.addTests(TEST_SIZE);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTextTestContacts.setText("" + mAndroidTestContacts.getCount());
                }
            });
        }

        private void doRemoveTestContacts() {
            ClientLog.e(LOG_TAG, "doRemoveTestContacts");
            mAndroidTestContacts.removeWithLimit(1000);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTextTestContacts.setText("" + mAndroidTestContacts.getCount());
                }
            });
        }

        /**
         * An interruption is only logged, and the caller carries on with its next item.
         */
        private void yieldThread(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                ClientLog.e(LOG_TAG, "sleep interrupted");
            }
        }
    }

    /**
     * After the base class has handled the response, this repeats backgroundTask's decision on the
     * fresh data: it starts a background import if one is due, or otherwise stamps the time so the
     * next check waits a day.
     */
    private class LocalPalServiceListener extends PalServiceListener {
        @Override
        public void onGetAddressBookResponse(ResponseDataList list, boolean status) {
            super.onGetAddressBookResponse(list, status);
            ClientLog.d(LOG_TAG, "address book retrieved");
            if (UserInfo.isContactImport() && isOutdated()) {
                ClientLog.d(LOG_TAG, "background monitor needs import");
                startThread(Operation.IMPORT_BACKGROUND);
            }
            else {
                ClientLog.d(LOG_TAG, "no import needed");
                UserInfo.setLastContactImport(System.currentTimeMillis());
                UserInfo.makePersistant();
            }
        }
    }

}
