/*
 * Loads the teles_c5 Lua library into its own Globals and keeps its submit function. It also
 * starts a daemon thread that drains one Association's buffer queue without end. Each request
 * builds a Transaction on that association, sets a Lua callback and calls submit with an XML-like
 * request table. The answer reaches the callback on the loop thread, not on the caller's. All
 * requests share the association, and each call overwrites its server and identification settings.
 */
package quatezo.android.service;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

import SelbeBex.TelesC5.TelesC5Lib;
import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.ecotel.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.util.Utilities;

/**
 * The PAL: the app's requests to the server, through the teles_c5 library.
 */
public class PalService {
    private static final String LOG_TAG = "PalService";
    private final Association mAssociation = new Association();
    private final LuaValue mSubmit;

    public PalService() {
        Globals globals = new Globals();
        globals.load(new TelesC5Lib());
        // Looked up once here and reused by every request.
        mSubmit = globals.get("teles_c5").get("submit");
        // the association's buffer loop: answers reach their callbacks on this thread
        Thread loop = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // The argument 60000 is passed on every pass; whatever processQueue
                        // returns, the loop simply calls it again.
                        mAssociation.processQueue(60000);
                    } catch (InterruptedException e) {
                        // Interruption is the only way out of the loop, and it ends the thread.
                        return;
                    } catch (RuntimeException e) {
                        // Any other runtime failure raised while processing the queue is logged,
                        // and the loop goes on so later answers still arrive.
                        ClientLog.e(LOG_TAG, "buffer loop: " + e);
                    }
                }
            }
        }, LOG_TAG);
        // Daemon, so this thread does not keep the process's virtual machine alive.
        loop.setDaemon(true);
        loop.start();
    }

    /**
     * Asks the server for its address book (a JSON array of objects with id, name and number).
     * The listener gets the contacts and true, or an empty list and false for an error answer.
     */
    public void palGetAddressBookComplete(final PalServiceListener listener) {
        LuaTable server = new LuaTable();
        server.set("restServerUrl", UserInfo.getServerUrl());
        LuaTable identification = new LuaTable();
        // The OEM name and app version joined by "/": for example name A with version 2.1 gives
        // "A/2.1", and an unknown version gives "A/".
        identification.set("useragent", Utilities.getString(R.string.oem_name) + "/" + MobileClientApp.getMobileClientVersionName());
        // Set on the shared association before the transaction is made, so this request's submit
        // sees this call's values.
        mAssociation.set("server", server);
        mAssociation.set("identification", identification);

        Transaction transaction = new Transaction(mAssociation);
        transaction.set("callback", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue association, LuaValue trans, LuaValue event) {
                // optjstring gives "" when the event has no header, which leaves one empty line
                // and no match.
                for (String line : event.get("header").optjstring("").split("\r\n")) {
                    // Case-insensitive test of the first 7 characters; for example "server: Foo
                    // 1.2" stores "Foo 1.2".
                    if (line.regionMatches(true, 0, "Server:", 0, 7)) {
                        ServerInfo.setServerAboutVersion(line.substring(7).trim());
                    }
                }
                LuaValue result = event.get("result");
                ResponseDataList list = new ResponseDataList();
                // The istable test inside the loop condition turns a missing or non-table result
                // into an empty list.
                for (int i = 1; result.istable() && i <= result.length(); i++) {
                    LuaValue c = result.get(i);
                    // A missing field becomes the text "nil" through tojstring, not a Java null.
                    list.add(new Contact(c.get("id").tojstring(), c.get("name").tojstring(), c.get("number").tojstring()));
                }
                ClientLog.i(LOG_TAG, "address book: " + list.size() + " contacts");
                // The flag reports whether result was a table at all, so an empty address book
                // still counts as success.
                listener.onGetAddressBookResponse(list, result.istable());
                return NIL;
            }
        });

        LuaXmlTable request = new LuaXmlTable();
        LuaXmlTable.setName(request, "RESTrequest");
        request.set("method", "GET");
        request.set("path", "addressbook");
        // Only starts the request; the callback above runs later on the buffer loop thread.
        mSubmit.call(mAssociation, transaction, request);
    }
}
