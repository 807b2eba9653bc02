/*
 * Tests teles_c5.submit and teles_c5.cancel for WebSocket requests against a loopback WebSocket
 * server. The server pushes what it sees (start, open with path and X-Test header, text messages,
 * close codes) into a blocking queue the test polls, while client-side events reach the
 * transaction callback when the association's queue is processed. connect opens the connection and
 * checks both sides before each test goes on to messages or cancelling.
 */
package SelbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import SelbeBex.TelesC5.TelesC5Lib;
import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;

/**
 * teles_c5.submit of WebSocket requests against a server on loopback, and teles_c5.cancel.
 */
public class TelesC5WebSocketTest {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server thread sets it and the test thread reads it.
     */
    private volatile WebSocket peer;
    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            peer = conn;
            received.add("open " + handshake.getResourceDescriptor() + " " + handshake.getFieldValue("X-Test"));
        }

        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            received.add("close " + code);
        }

        public void onMessage(WebSocket conn, String message) {
            received.add(message);
        }

        public void onError(WebSocket conn, Exception ex) {
        }

        public void onStart() {
            received.add("started");
        }
    };

    private final Globals lua = JsePlatform.standardGlobals();
    private final Association assoc = new Association();
    private final Transaction trans = new Transaction(assoc);
    private final List<LuaValue> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Waits for the server to start before any client connects.
        assertEquals("started", received.poll(10, TimeUnit.SECONDS));
        lua.load(new TelesC5Lib());
        LuaTable config = new LuaTable();
        // Request paths are appended to /ws, as the open line /ws/events shows.
        config.set("wsServerUrl", "ws://127.0.0.1:" + server.getPort() + "/ws");
        assoc.set("server", config);
        assoc.set("identification", new LuaTable());
        trans.set("callback", new ThreeArgFunction() {
            public LuaValue call(LuaValue a, LuaValue t, LuaValue event) {
                events.add(event);
                return NIL;
            }
        });
        lua.set("assoc", assoc);
        lua.set("trans", trans);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(1000);
    }

    private LuaValue run(String script) {
        // A fresh request named WebSocketrequest for each script, so fields from earlier scripts
        // do not carry over.
        lua.set("req", new LuaXmlTable());
        LuaXmlTable.setName(lua.get("req").checktable(), "WebSocketrequest");
        return lua.load(script).call();
    }

    private LuaValue event() throws InterruptedException {
        assertTrue("no event", assoc.processQueue(10000));
        return events.remove(0);
    }

    private void connect() throws Exception {
        LuaXmlTable arg = new LuaXmlTable();
        LuaXmlTable.setName(arg, "arg1");
        arg.insert(0, LuaValue.valueOf("X-Test: yes"));
        lua.set("arg1", arg);
        // req[1] places the header child, and data is sent as the first message once the
        // connection is open.
        run("req.method = 'GET' req.path = 'events' req[1] = arg1 req.data = { hello = 'x' }"
                + " return teles_c5.submit(assoc, trans, req)");
        LuaValue open = event();
        assertEquals("RESTresponse", LuaXmlTable.getNameString(open.checktable()));
        // The opened connection is reported as a RESTresponse whose header holds the 101 status
        // line.
        assertTrue(open.get("header").tojstring().startsWith("HTTP/1.1 101"));
        assertEquals("open /ws/events yes", received.poll(10, TimeUnit.SECONDS));
        assertEquals("{\"hello\":\"x\"}\r\n", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void connectExchangeMessagesAndClose() throws Exception {
        connect();
        peer.send("hi");
        LuaValue message = event();
        // An incoming text message becomes a WebSocketevent with the text as content.
        assertEquals("WebSocketevent", LuaXmlTable.getNameString(message.checktable()));
        assertEquals("hi", message.get("content").tojstring());
        // later submits use the open connection
        run("req.method = 'SEND' req.data = { n = 2 } return teles_c5.submit(assoc, trans, req)");
        assertEquals("{\"n\":2}\r\n", received.poll(10, TimeUnit.SECONDS));
        // The CLOSE method closes with code 1000 on both sides.
        run("req.method = 'CLOSE' return teles_c5.submit(assoc, trans, req)");
        assertEquals("close 1000", received.poll(10, TimeUnit.SECONDS));
        assertEquals("CLOSE 1000", event().get("header").tojstring());
    }

    @Test
    public void cancelByTableClosesTheWebSocket() throws Exception {
        connect();
        // One queued item both closes the socket and removes the transaction, so it is neither
        // found by its ID nor valid afterwards.
        assertEquals(0, run("return teles_c5.cancel(assoc, trans, trans)").toint());
        assertTrue(assoc.processQueue(10000));
        assertNull(assoc.getTransactionById(trans.get("ID").tolong()));
        assertFalse(assoc.validateTransaction(trans));
        assertEquals("close 1000", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void cancelByIdAndUnknownId() throws Exception {
        Transaction other = new Transaction(assoc);
        lua.set("other", other);
        // An unknown ID still returns 0 but queues nothing.
        assertEquals(0, run("return teles_c5.cancel(assoc, trans, 999)").toint());
        assertFalse(assoc.processQueue(100));
        // Cancelling another transaction's ID removes only that one; trans stays valid.
        run("return teles_c5.cancel(assoc, trans, other.ID)");
        assertTrue(assoc.processQueue(10000));
        assertNull(assoc.getTransactionById(other.get("ID").tolong()));
        assertTrue(assoc.validateTransaction(trans));
        // a plain table's ID
        run("return teles_c5.cancel(assoc, trans, { ID = trans.ID })");
        assertTrue(assoc.processQueue(10000));
        assertFalse(assoc.validateTransaction(trans));
    }
}
