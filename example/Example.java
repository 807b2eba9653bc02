/*
 * Sets up a Lua environment with the teles_c5 library and gives the script three globals: an
 * association whose server URL comes from the command line, a transaction on it and an empty
 * RESTrequest. It then runs the address book script and afterwards processes at most one queued
 * buffer, waiting up to ten seconds for it.
 */
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.lib.jse.JsePlatform;

import SelbeBex.TelesC5.TelesC5Lib;
import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;

/**
 * Runs example/addressbook.lua against the REST server at the URL given.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Globals globals = JsePlatform.standardGlobals();
        globals.load(new TelesC5Lib());

        Association association = new Association();
        LuaTable server = new LuaTable();
        // Without a command-line argument, args[0] throws ArrayIndexOutOfBoundsException before
        // any script runs.
        server.set("restServerUrl", args[0]);
        association.set("server", server);
        association.set("identification", new LuaTable());

        LuaXmlTable request = new LuaXmlTable();
        LuaXmlTable.setName(request, "RESTrequest");
        globals.set("association", association);
        globals.set("transaction", new Transaction(association));
        globals.set("request", request);
        globals.loadfile("example/addressbook.lua").call();

        // the host's loop: the answer reaches the script's callback
        association.processQueue(10000);
    }
}
