/*
 * Tests teles_c5.submit for REST requests against an HTTP server on loopback that records each
 * request and replies with a status and body the test sets beforehand. Each test builds a request
 * table, runs Lua that fills it and calls submit, then reads the answers, which arrive
 * asynchronously: processing the association's queue runs the transaction's callback, which
 * appends each event to a list. The same flow covers partial delivery, header arguments, error
 * statuses, a fallback URL and cancelling.
 */
package SelbeBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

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
 * teles_c5.submit of REST requests against a server on loopback.
 */
public class TelesC5RestTest {
    private HttpServer server;
    /**
     * One line per request: method, URI, X-Test header and User-Agent, with a missing header shown
     * as null.
     */
    private final List<String> requests = new ArrayList<>();
    private String requestBody;
    /**
     * Status and body the handler sends back; tests change them before submitting.
     */
    private int status = 200;
    private byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit builds a new instance for each test, so every test gets fresh Lua globals,
     * association, transaction and event list.
     */
    private final Globals lua = JsePlatform.standardGlobals();
    private final Association assoc = new Association();
    private final Transaction trans = new Transaction(assoc);
    private final LuaTable serverConfig = new LuaTable();
    private final List<LuaValue> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress for the
        // configured URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // Loading the library installs the teles_c5 table used by the scripts.
        lua.load(new TelesC5Lib());
        // Request paths are joined to this base, as the recorded URIs starting with /rest/v1 show.
        serverConfig.set("restServerUrl", url(server.getAddress().getPort()));
        assoc.set("server", serverConfig);
        LuaTable ident = new LuaTable();
        ident.set("useragent", "test/1");
        assoc.set("identification", ident);
        // Only the event argument is kept; the first two are the association and transaction.
        trans.set("callback", new ThreeArgFunction() {
            public LuaValue call(LuaValue a, LuaValue t, LuaValue event) {
                events.add(event);
                return NIL;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String url(int port) {
        return "http://127.0.0.1:" + port + "/rest/v1";
    }

    // Runs the Lua lines that fill req, then teles_c5.submit
    private int submit(String kind, String script, LuaTable... children) {
        LuaXmlTable req = new LuaXmlTable();
        LuaXmlTable.setName(req, kind);
        for (LuaTable child : children) {
            req.insert(0, child);
        }
        lua.set("assoc", assoc);
        lua.set("trans", trans);
        lua.set("req", req);
        // The submit result comes back as an int: 0 when accepted, negative on error.
        return lua.load(script + "\nreturn teles_c5.submit(assoc, trans, req)").call().toint();
    }

    /**
     * Waits up to 10 seconds for one queued item, whose processing runs the callback, then takes
     * the oldest event.
     */
    private LuaValue event() throws InterruptedException {
        assertTrue("no event", assoc.processQueue(10000));
        return events.remove(0);
    }

    @Test
    public void getAnswerReachesTheCallbackDecoded() throws Exception {
        answer = "{\"total\":2,\"items\":[{\"id\":1},{\"id\":2}]}".getBytes(StandardCharsets.UTF_8);
        assertEquals(0, submit("RESTrequest", "req.method = 'GET' req.path = 'items?a=b'"));
        LuaValue event = event();
        assertEquals("RESTresponse", LuaXmlTable.getNameString(event.checktable()));
        assertTrue(event.get("header").tojstring().startsWith("HTTP/1.1 200"));
        assertEquals(2, event.get("result").get("total").toint());
        assertEquals(2, LuaXmlTable.getChild(event.get("result").checktable(), "items").length());
        assertTrue(event.get("complete").toboolean());
        // X-Test is null because no header argument was given; the user agent comes from
        // identification.useragent.
        assertEquals("GET /rest/v1/items?a=b null test/1", requests.get(0));
    }

    @Test
    public void postSendsTheDataTableAsJsonWithHeaders() throws Exception {
        LuaXmlTable arg = new LuaXmlTable();
        LuaXmlTable.setName(arg, "arg1");
        // A child named arg1 whose text is "Name: value" adds that header, recorded here as yes.
        arg.insert(0, LuaValue.valueOf("X-Test: yes"));
        // the method as a child element
        LuaXmlTable method = new LuaXmlTable();
        LuaXmlTable.setName(method, "method");
        method.insert(0, LuaValue.valueOf("POST"));
        // The script sets no req.method, so the method child must supply POST.
        assertEquals(0, submit("RESTrequest", "req.path = 'items' req.data = { list = { 1, 2 } }", arg, method));
        assertEquals("POST", event().get("method").tojstring());
        assertEquals("POST /rest/v1/items yes test/1", requests.get(0));
        // The data table is sent as JSON followed by CRLF; the Lua list becomes a JSON array.
        assertEquals("{\"list\":[1,2]}\r\n", requestBody);
    }

    @Test
    public void base64DataIsTheBody() throws Exception {
        // The body is the decoded base64Data, not data, with the line break in the text ignored.
        submit("RESTrequest", "req.method = 'PUT' req.data = { a = 1 } req.base64Data = 'aGVs\\nbG8='");
        event();
        assertEquals("hello", requestBody);
    }

    @Test
    public void longArrayArrivesInPiecesThenTheRest() throws Exception {
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (int i = 1; i <= 20; i++) {
            json.append(i > 1 ? "," : "").append("{\"id\":").append(i).append('}');
        }
        answer = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
        // chunkSize is given as a string and makes the answer arrive as several partial results.
        submit("RESTrequest", "req.method = 'GET' req.chunkSize = '40'");
        int items = 0;
        LuaValue event = event();
        assertFalse(event.get("complete").toboolean());
        // Each incomplete event carries only the items decoded since the last one, so partial and
        // final counts must add up to exactly 20, with nothing lost or repeated.
        while (!event.get("complete").toboolean()) {
            items += LuaXmlTable.getChild(event.get("result").checktable(), "items").length();
            event = event();
        }
        LuaTable rest = LuaXmlTable.getChild(event.get("result").checktable(), "items").checktable();
        assertEquals(20, items + rest.length());
        assertEquals(20, rest.get(rest.length()).get("id").toint());
    }

    @Test
    public void shortChunkedObjectFillingTheBufferArrivesWhole() throws Exception {
        answer = "{\"name\":\"abcdefghijklmnopqrstu\"}".getBytes(StandardCharsets.UTF_8);
        // The object is longer than the chunk size yet cannot be split, so it must arrive whole in
        // one event.
        submit("RESTrequest", "req.method = 'GET' req.chunkSize = '10'");
        assertEquals("abcdefghijklmnopqrstu", event().get("result").get("name").tojstring());
    }

    @Test
    public void dataTagIsDecodedIntoTheDataFile() throws Exception {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            // Byte values 0 to 999 wrap around, so every byte value occurs.
            data[i] = (byte) i;
        }
        answer = ("{\"name\":\"f.bin\",\"data\":\"" + Base64.getEncoder().encodeToString(data) + "\"}").getBytes(StandardCharsets.UTF_8);
        File file = File.createTempFile("data", ".bin");
        file.deleteOnExit();
        lua.set("file", file.getPath());
        // dataTag names the field whose base64 text is written decoded into dataFile, while the
        // other fields still reach the result.
        submit("RESTrequest", "req.method = 'GET' req.dataFile = file req.dataTag = 'data'");
        assertEquals("f.bin", event().get("result").get("name").tojstring());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void errorStatusArrivesAsHeaderAndContent() throws Exception {
        status = 500;
        answer = "boom".getBytes(StandardCharsets.UTF_8);
        submit("RESTrequest", "req.method = 'GET'");
        LuaValue event = event();
        assertTrue(event.get("header").tojstring().startsWith("HTTP/1.1 500"));
        assertEquals("boom", event.get("content").tojstring());
        // A 500 arrives with its raw body as content and sets no persistent error, unlike 401
        // below.
        assertEquals(0, assoc.getPersistentRestError());
    }

    @Test
    public void unauthorizedStopsLaterSubmits() throws Exception {
        status = 401;
        submit("RESTrequest", "req.method = 'GET'");
        event();
        assertEquals(401, assoc.getPersistentRestError());
        // With 401 remembered, the next submit returns -13 without contacting the server and
        // delivers its event during submit itself, since it is taken without processing the queue.
        assertEquals(-13, submit("RESTrequest", "req.method = 'GET'"));
        assertEquals("USER_AUTHENTICATION_ERROR\r\n", events.remove(0).get("content").tojstring());
        assertEquals(1, requests.size());
    }

    @Test
    public void alternateUrlIsUsedWhenTheFirstIsDown() throws Exception {
        int down;
        // Binding and closing a socket yields a loopback port with nothing listening.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            down = s.getLocalPort();
        }
        serverConfig.set("restServerUrl2", serverConfig.get("restServerUrl"));
        // The working URL moves to restServerUrl2 and the first URL points at the closed port, so
        // the request must switch over.
        serverConfig.set("restServerUrl", url(down));
        submit("RESTrequest", "req.method = 'GET' req.path = 'x'");
        assertNotNull(event().get("result"));
        assertEquals("GET /rest/v1/x null test/1", requests.get(0));
        // neither can be reached
        serverConfig.set("restServerUrl2", url(down));
        submit("RESTrequest", "req.method = 'GET'");
        // The header then carries a connection error text instead of an HTTP status line.
        assertTrue(event().get("header").tojstring().startsWith("Connection to"));
    }

    @Test
    public void cancelClosesTheRunningRequest() throws Exception {
        // An array, so the sender thread can record when its write failed.
        long[] closedAt = {0};
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // a JSON array that would take 10 s to arrive
            Thread sender = new Thread(() -> {
                try (Socket s = slow.accept()) {
                    OutputStream out = s.getOutputStream();
                    // The HTTP head is written by hand without a length, then one item every 50
                    // ms; a write fails once the client closes, which records the time.
                    out.write("HTTP/1.1 200 OK\r\n\r\n[{\"id\":0}".getBytes(StandardCharsets.UTF_8));
                    for (int i = 1; i < 200; i++) {
                        Thread.sleep(50);
                        out.write((",{\"id\":" + i + "}").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                } catch (Exception e) {
                    closedAt[0] = System.currentTimeMillis();
                }
            });
            sender.start();
            serverConfig.set("restServerUrl", url(slow.getLocalPort()));
            submit("RESTrequest", "req.method = 'GET' req.chunkSize = '10'");
            assertFalse(event().get("complete").toboolean());
            long cancelled = System.currentTimeMillis();
            assertEquals(0, lua.load("return teles_c5.cancel(assoc, trans, trans)").call().toint());
            // Keeps processing until the cancel has removed the transaction.
            while (assoc.validateTransaction(trans)) {
                assoc.processQueue(1000);
            }
            events.clear();
            sender.join(5000);
            // The sender must see the close within 2 seconds of cancelling, long before the 10
            // seconds the stream would take.
            assertTrue(closedAt[0] > 0 && closedAt[0] - cancelled < 2000);
        }
        while (assoc.processQueue(300)) {
            // the closed connection's error is dropped
        }
        // No event may reach the callback after the cancel.
        assertTrue(events.isEmpty());
    }

    @Test
    public void unsupportedOrFailedRequestGivesMinusOne() {
        // An unknown request kind and a REST request without a method are both refused with -1.
        assertEquals(-1, submit("FTPrequest", "req.method = 'GET'"));
        assertEquals(-1, submit("RESTrequest", "req.path = 'no method'"));
    }
}
