package SelbeBex.TelesC5;

import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.HttpLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

/**
 * Submit a Rest/Websocket request or message.
 */
public class SubmitFunction extends ThreeArgFunction
{
    // Carriage return and line feed
    private static final String CRLF = "\r\n";
    private HttpLog log = HttpLog.getInstance();

    /**
     * Submit request for processing.
     * 
     * @param arg0 association table
     * @param arg1 transaction table
     * @param arg2 request table
     * @return status code: 0 for OK, <0 for error
     */
    @Override
    public LuaValue call( LuaValue arg0, LuaValue arg1, LuaValue arg2 )
    {
        // Convert the LuaValue list into LuaTable objects
        arg0.checktable();
        LuaTable transactionTab = arg1.checktable();
        // checktable raises a LuaError for non-table arguments, and the cast further requires arg2
        // to be a LuaXmlTable.
        LuaXmlTable req = (LuaXmlTable)arg2.checktable();
        
        //
        // Check for persistent REST error.
        // If so, return fake response and an error code.
        // 
        Transaction transaction = (Transaction)transactionTab;
        // A stored 401 stops every later submit from reaching the network. The caller gets -13,
        // and a fabricated 401 response goes through the normal buffer path so the Lua side sees
        // the same response shape as a real rejection.
        if( transaction.getAssociation().getPersistentRestError() == 401 )
        {
            LuaValue methodVal = LuaXmlTable.getChild( req, "method" );
            if( methodVal != null && !methodVal.isnil() )
            {
                String method = methodVal.tojstring();
                // Create a fake response and post it through regular buffer processing
                HttpErrorBuffer buffer = new HttpErrorBuffer( transaction, method );
                buffer.setHeader( "HTTP/1.1 401 Unauthorized" + CRLF );
                buffer.setContent( "USER_AUTHENTICATION_ERROR" + CRLF );
                buffer.processBuffer( transaction.getAssociation(), transaction );
            }

            // -13 is returned even when the request has no method. In that case no fake response
            // is posted and only the code signals the failure.
            return LuaValue.valueOf( -13 );
        }

        String kind = req.getName().tojstring();
        int status = 0;

        //
        // REST requests
        //
        if( "RESTrequest".equals( kind ) )
        {
            try
            {
                log.deb( "teles_c5_submit_rest_request..." );
                // Submit the REST request
                status = teles_c5_submit_rest_request( arg0, arg1, arg2 );
            }
            catch( Exception ex )
            {
                log.err( "teles_c5_submit_rest_request:", ex );
                status = -1;
            }

            return LuaValue.valueOf( status );
        }

        //
        // WebSocket requests
        //
        if( "WebSocketrequest".equals( kind ) )
        {
            try
            {
                // Submit the WebSocket request
                status = teles_c5_submit_websocket( arg0, arg1, arg2 );
            }
            catch( Exception ex )
            {
                log.err( "teles_c5_submit_websocket:", ex );
                status = -1;
            }

            return LuaValue.valueOf( status );
        }

        //
        // Other (unsupported)
        //
        log.err( "teles_c5.submit: Unsupported request kind " + ( kind == null ? "NULL" : kind ) );

        // Request kinds are matched exactly and case-sensitively; anything else yields -1.
        return LuaValue.valueOf( -1 );
    }

    /**
     * Common logic for adding extra REST headers.
     * 
     * @param assoc association table for config
     * @param req request table
     * @param headerList list to append headers to
     */
    private static void addRestExtraHeaders( LuaTable assoc, LuaTable req, List<String> headerList )
    {
        //
        // Get pass-thru headers
        // argXX: <name>: REST header: value
        // argXX: 
        //
        LuaValue argX = LuaXmlTable.getFirstChild( req );
        while( argX != null && !argX.isnil() )
        {
            if( argX.istable() )
            {
                LuaXmlTable arg = (LuaXmlTable)argX.checktable();
                String name = arg.getName().tojstring();
                // Only children whose name starts with "arg" become headers, in document order.
                // Their text is used verbatim as the whole "Name: value" line.
                if( name.startsWith( "arg" ) )
                {
                    headerList.add( arg.getText().tojstring()  );
                }
            }
            argX = LuaXmlTable.getNextChild( req, argX );
        }
                
        //
        // Get user-agent from config to pass through
        // <identification deviceSerialNumber="-1" usePrivateCert="true">
        //     <useragent>M600_3.0_1603</useragent>
        // </identification>
        //
        LuaTable ident = LuaXmlTable.getChild( assoc, "identification" ).checktable();
        // User-Agent is always appended after the pass-through headers. The identification element
        // itself must exist, or checktable raises a LuaError.
        LuaValue uaVal = LuaXmlTable.getChild( ident, "useragent" );
        if( uaVal != null && !uaVal.isnil() )
        {
            String useragent = uaVal.tojstring();
            headerList.add( "User-Agent: " + useragent );
        }
    }

    //
    // Process a REST request submitted into the PAL for processing
    // 
    private int teles_c5_submit_rest_request( LuaValue arg0, LuaValue arg1, LuaValue arg2 )
    {
        // Convert the passed-in values to known objects
        LuaTable assoc = arg0.checktable();
        LuaXmlTable req = (LuaXmlTable)arg2.checktable();
        // Thread that sends the request
        HttpThread thread;

        String host = null;     // server host string
        // 443 applies when restServer is used without restServerPort.
        int port = 443;         // server port (default=443)
        String dataFile = null; // data file from json file (data override)
        String dataTag = null;  // data tag from json file (data override)

        //
        // Get config values for server connection
        // <server applicationIP="172.16.50.59" registerRequired="false">
        //   <restServer>172.16.50.59</restServer>
        //   <restServerPort>8443</restServerPort>
        //   <restServerCert>auto</restServerCert>
        //   <listenPort>9092</listenPort>
        // </server>
        //
        LuaTable server = LuaXmlTable.getChild( assoc, "server" ).checktable();
        LuaValue restServerVal = LuaXmlTable.getChild( server, "restServer" );
        LuaValue restServerPortVal = LuaXmlTable.getChild( server, "restServerPort" );
        LuaValue restServerUrlVal = LuaXmlTable.getChild( server, "restServerUrl" );
        // Table holding the alternate server settings (restServerUrl2, restServer2)
        LuaTable urlConfig = server;

        //
        // Override config with values from request file, if supplied
        // <RESTrequest>
        //   <restServerUrl>server url</restServerUrl>
        //
        LuaValue reqRestServerUrlVal = LuaXmlTable.getChild( req, "restServerUrl" );
        if( reqRestServerUrlVal != null && !reqRestServerUrlVal.isnil() )
        {
            // Use the URL and alternate server settings from the request
            restServerUrlVal = reqRestServerUrlVal;
            urlConfig = req;
            try
            {
                // Parse URL into host and port
                URL requrl = new URL( reqRestServerUrlVal.tojstring() );
                port = requrl.getPort();
                String protocol = requrl.getProtocol();
                host = requrl.getHost();
                log.deb( "requrl addr " + host );
                if( port <= 0 )
                {
                    if( "https".equals( protocol ))
                    {
                        port = 443;
                        log.deb( "requrl " + protocol + " port " + port );
                    }
                    else if( "http".equals( protocol ))
                    {
                        port = 80;
                        log.deb( "requrl " + protocol + " port " + port );
                    }
                    else
                    {
                        port = 443;
                    }
                }
                else
                {
                    log.deb( "requrl port " + port );
                }
            }
            catch( Exception e )
            {
                // On a malformed URL, host stays null and port stays 443, while restServerUrlVal
                // still supplies the request URL below.
                log.err( "submit_rest", e );
            }
        }
        else {
            // Get values as individual parameters

            // Retrieve the specified host and port number
            if( restServerVal != null && !restServerVal.isnil() )
            {
                host = restServerVal.tojstring();
            }
            if( restServerPortVal != null && !restServerPortVal.isnil() )
            {
                // A non-numeric port throws NumberFormatException. call() catches it, logs it and
                // returns -1.
                port = Integer.parseInt( restServerPortVal.tojstring() );
            }
        }

        // Get server URL (full) if provided, else default
        String serverUrl;
        if( restServerUrlVal != null )
        {
            serverUrl = restServerUrlVal.tojstring();
            // Ensure URL ends with a slash
            if( !serverUrl.endsWith( "/" ) )
            {
                serverUrl += "/";
            }
            log.deb( "submit_rest: " + serverUrl );
        }
        else
        {
            serverUrl = "http://127.0.0.1/SIPManagement/rest/v1/";
        }

        //
        // Append request path, if provided, else default to empty path
        //
        String serverPath = "";
        LuaValue pathVal = LuaXmlTable.getChild( req, "path" );
        if( pathVal != null && !pathVal.isnil() )
        {
            // Path is provided in the request (after the default URL)
            serverPath = encodeUrl( pathVal.tojstring() );
            log.deb( "submit_rest: " + serverUrl + serverPath );
        }

        // Create a parameter object that will be sent to the HTTP thread
        ConnectParams connectParams = new ConnectParams();

        // Fill in the alternate URL information
        String tmpurl2 = null;
        LuaValue restServerUrl2 = LuaXmlTable.getChild( urlConfig, "restServerUrl2" );

        if( restServerUrl2 != null )
        {
            // Get alternate server URL
            tmpurl2 = restServerUrl2.tojstring();
            // Ensure URL ends with a slash
            if( !tmpurl2.endsWith( "/" ) )
            {
                tmpurl2 += "/";
            }

            // SWAP URLS
            // Check for which one is the initial one
            LuaValue serverFirst = LuaXmlTable.getChild( server, "restServerFirst" );
            // With restServerFirst set to "2", the two URLs swap and host comes from restServer2,
            // or null if that is missing. This happens only when restServerUrl2 exists; otherwise
            // restServerFirst has no effect.
            if( serverFirst != null && !serverFirst.isnil() && "2".equals( serverFirst.tojstring() ) )
            {
                // Get server address of alternate server #2
                restServerVal = LuaXmlTable.getChild( urlConfig, "restServer2" );
                if( restServerVal != null && !restServerVal.isnil() )
                {
                    host = restServerVal.tojstring();
                }
                else
                {
                    host = null;
                }
                log.deb( "first url#2: " + tmpurl2 );
                // Use alternate address as primary
                String tmp = tmpurl2;
                tmpurl2 = serverUrl;
                serverUrl = tmp;
            }
            
            connectParams.altServerUrls = new String[] { serverUrl + serverPath, 
                                                            tmpurl2 + serverPath };
            log.deb( "submit_rest: " + tmpurl2 );
        }

        // Get server certificate compare indicator
        LuaValue serverCertVal = LuaXmlTable.getChild( server, "restServerCert" );
        if( serverCertVal != null)
        {
            // Get the verification mode from the first character
            String serverCert = serverCertVal.tojstring();
            // Only the first character counts. "M" or "m" means verify, "F", "f", "0" or an empty
            // value means no verification, and anything else, such as "auto", means verify only
            // when the URL names an FQDN.
            char ch = serverCert.length() > 0 ? serverCert.charAt( 0 ) : '0';
            if( "Mm".indexOf( ch ) >= 0 )
            {
                // Verify server certificate
                connectParams.verifyServer = true;
            }
            else if( "Ff0".indexOf( ch ) >= 0 )
            {
                // No verification
                connectParams.verifyServer = false;
            }
            else {
                // auto: verify only for FQDN
                connectParams.verifyServerIfFQDN( serverUrl );
            }
        }

        //
        // Get config values for client connection
        // <identification deviceSerialNumber=n MacAddress=s ...>
        //   <ClientCertificates>*Server of Solution Subject CA</ClientCertificates> -- TLS -- one line CERT
        //   <ClientPrivateKey>*Server of Solution Subject KEY</ClientPrivateKey>     -- TLS -- one line KEY
        // </identification>
        //
        LuaTable ident = LuaXmlTable.getChild( assoc, "identification" ).checktable();
        // Get the name for the client certificate, if any
        LuaValue certVal = LuaXmlTable.getChild( ident, "ClientCertificates" );
        if( certVal != null )
        {
            // Specify the name of the client certificate to use
            connectParams.clientCertificates = certVal.tojstring();
        }
        // Get the client private key, if any
        certVal = LuaXmlTable.getChild( ident, "ClientPrivateKey" );
        if( certVal != null )
        {
            // Specify the client private key to use
            connectParams.clientCertKey = certVal.tojstring();
        }

        //
        // Get method for this REST request
        // <method>POST|PUT|GET|DELETE</method>
        //
        String method = LuaXmlTable.getChild( req, "method" ).tojstring();

        //
        // Get pass-thru headers
        // argXX: <name>: REST header: value
        // argXX: 
        //
        List<String> headerList = new ArrayList<String>();
        addRestExtraHeaders( assoc, req, headerList );

        // Add Connection header, if provided
        LuaValue httpConnectionHeaderVal = LuaXmlTable.getChild( server, "httpConnectionHeader" );
        if( httpConnectionHeaderVal != null && !httpConnectionHeaderVal.isnil() )
        {
            headerList.add( "Connection:" + httpConnectionHeaderVal.tojstring() );
        }

        // Convert string list to a standard array
        String [] headers = headerList.toArray( new String[ 0 ] );

        //
        // Check if content data was provided
        // <data> -- this section is JSON data
        //
        byte[] body = null; // message content
        dataFile = get_request_string( req, "dataFile" );
        dataTag = get_request_string( req, "dataTag" );

        //
        // Need content data if PUT or POST method
        //
        if( "PUT".equals( method ) || "POST".equals( method ) )
        {
            //
            // Get data content from JSON
            // <data type="object"> -- this section is JSON data
            // </data>
            //
            LuaValue dataVal = LuaXmlTable.getChild( req, "data" );
            // Only PUT and POST build a body; every other method sends a null body.
            if( dataVal != null && dataVal.istable() )
            {
                LuaTable dataTab = dataVal.checktable();
                // CRLF is appended to the encoded JSON, so the byte count includes those two extra
                // bytes.
                String json = LuaJsonTable.encodeJsonValue( dataTab, 0 ) + CRLF;
                try
                {
                    body = json.getBytes( "UTF-8" );
                }
                catch( UnsupportedEncodingException e )
                {
                    e.printStackTrace();
                }
                log.deb( "Body = " + json );
            }
            
            //
            // Get Base64 Data, if any
            // <base64Data type="object">
            // </base64Data>
            //
            String base64Data = get_request_string( req, "base64Data" );
            // base64Data takes precedence over both the JSON body and dataFile. If decoding yields
            // null, the JSON body, or null, is kept.
            if( base64Data != null )
            {
                try
                {
                    // Convert Base64 data to byte array
                    byte[] decoded = Base64.decode( base64Data );
                    // Use base64 data if anything was decoded, else use data from JSON
                    if( decoded != null )
                    {
                        body = decoded;
                    }
                    log.deb( "Submit base64: " + body.length + " bytes" );
                }
                catch( Exception e )
                {
                    log.err( "Submit base64:", e );
                }
            }
            else if( dataFile != null )
            {
                // Read the file
                File sendfile = new File( dataFile );
                // The file replaces the JSON body only when it exists, is non-empty and is read
                // completely in one call. Otherwise the JSON body, or null, is sent.
                if( sendfile.exists() )
                {
                    if( sendfile.length() > 0 )
                    {
                        FileInputStream fs = null;
                        byte[] buffer = null;
                        try
                        {
                            int len = (int)sendfile.length();
                            buffer = new byte[ len ]; // Read entire file at once
                            fs = new FileInputStream( sendfile );
                            int bytesRead = fs.read( buffer );
                            log.deb( "Submit file: " + bytesRead + "/" + len + " bytes" );
                            // A short single read leaves body unchanged instead of sending a
                            // partial buffer.
                            if( bytesRead == len )
                            {
                                body = buffer;
                            }
                        }
                        catch( Exception e )
                        {
                            log.err( "Submit base64:", e );
                        }
                        if( fs != null )
                        {
                            try
                            {
                                fs.close();
                            }
                            catch( Exception e )
                            {
                                log.err( "Submit base64:", e );
                            }
                        }
                    }
                }
            }
        }

        //
        // Get passed-in chunk size to override the configured size
        // <RESTrequest chunkSize="number">
        //
        int chunkSize = get_chunk_size( req );

        //
        // Create a thread to post the message
        //
        // The response template is set before the thread starts, so it exists before any response
        // can arrive.
        Transaction transaction = (Transaction)arg1.checktable();
        // Save the template for the response
        transaction.setResponseTemplate( new RestResponseBuffer( transaction, method ) );
        // Write the response to the data file under the data tag, if both are provided
        RestHttpResponseStream output;
        // With both dataFile and dataTag set, the response is written to the file under that tag
        // and chunkSize is not used. dataFile is read for every method, so this applies to a GET
        // too.
        if( dataFile != null && dataTag != null )
        {
            output = 
                new RestHttpResponseStream( assoc, transaction, method, dataFile, dataTag );
        }
        else
        {
            output = 
                new RestHttpResponseStream( assoc, transaction, method, chunkSize );
        }
        thread = new HttpThread( host, port, connectParams, method, serverUrl + serverPath,
                                 headers, body, output );

        // Send the REST request
        thread.start();

        // Returns as soon as the thread is started; the outcome arrives later through the response
        // stream.
        return 0;
    }

    //
    // Process a WebSocket request submitted into the PAL for processing
    // 
    private int teles_c5_submit_websocket( LuaValue arg0, LuaValue arg1, LuaValue arg2 )
    {
        // Convert the passed-in values to known objects
        LuaTable assoc = arg0.checktable();

        //
        // Get config values for server connection
        // restServer IP address or URL
        // <server applicationIP="172.16.50.59" registerRequired="false">
        //   <restServer>172.16.50.59</restServer>
        //   <restServerPort>8443</restServerPort>     <!-- optional -->
        //   <restServerUrl>http://...</restServerUrl> <!-- optional (overrides other settings) -->
        //   <restServerCert>auto</restServerCert>
        //   <wsServerUrl>ws://...</wsServerUrl>       <!-- optional -->
        //   <listenPort>9092</listenPort>
        // </server>
        //
        LuaTable server = LuaXmlTable.getChild( assoc, "server" ).checktable();
        LuaValue wsServerUrlVal = LuaXmlTable.getChild( server, "wsServerUrl" );
        LuaValue restServerVal = LuaXmlTable.getChild( server, "restServer" );
        LuaValue restServerPortVal = LuaXmlTable.getChild( server, "restServerPort" );
        LuaValue restServerUrlVal = LuaXmlTable.getChild( server, "restServerUrl" );
        // The host defaults to restServer and may be replaced by the resolved wsServerUrl host
        // below.
        String host = ( restServerVal != null && !restServerVal.isnil() ? restServerVal.tojstring() : null );
        int port = 443;

        // Retrieve the specified host and port number
        if( restServerPortVal != null && !restServerPortVal.isnil() )
        {
            port = Integer.parseInt( restServerPortVal.tojstring() );
        }

        // Get server URL (full) if provided
        String wsurl = null;
        if( wsServerUrlVal != null && !wsServerUrlVal.isnil() )
        {
            wsurl = wsServerUrlVal.tojstring();
            log.deb( "submit_websocket: wsurl " + wsurl );

            // Try to parse WS URL to use address and port
            try
            {
                URI wsuri = new URI( wsurl );
                // The host is resolved to a numeric address, so a DNS failure lands in the catch.
                // host then keeps the restServer value and port keeps restServerPort or 443.
                host = InetAddress.getByName( wsuri.getHost() ).getHostAddress();
                // An explicit URI port wins. A plain "ws" scheme defaults to 80. Any other scheme,
                // such as "wss", keeps restServerPort or 443.
                if( wsuri.getPort() > 0 )
                {
                    port = wsuri.getPort();
                }
                else if( "ws".equals( wsuri.getScheme() ))
                {
                    port = 80;
                }
            } catch( Exception e )
            {
                log.err( "submit_websocket", e );
            }
        }
        else if( restServerUrlVal != null )
        {
            // Use restServerUrl as the WebSocket URL
            wsurl = restServerUrlVal.tojstring()
                        .replaceAll( "^http", "ws" )
                        .replaceAll( "rest/v.*$", "websocket" );
            log.deb( "submit_websocket: " + wsurl );
        }
        else {
            wsurl = "ws://127.0.0.1/SIPManagement/websocket";
        }
        
        //
        // Append request path, if provided, else default
        //
        String wspath = "";
        LuaXmlTable req = (LuaXmlTable)arg2.checktable();
        LuaValue pathVal = LuaXmlTable.getChild( req, "path" );
        if( pathVal != null && !pathVal.isnil() )
        {
            // Path is provided in the request (normally without a leading slash)
            wspath = encodeUrl( pathVal.tojstring() );
        }
        if( wspath.length() > 0 && ( !wsurl.endsWith( "/" ) && !wspath.startsWith( "?" ) ) )
        {
            // Add a path separator after the URL (unless already there)
            wsurl += "/";
        }

        //
        // Get method for this WebSocket request
        //
        String method = LuaXmlTable.getChild( req, "method" ).tojstring();

        //
        // Get pass-thru headers
        // argXX: <name>: REST header: value
        //
        List<String> headerList = new ArrayList<String>();
        addRestExtraHeaders( assoc, req, headerList );

        // Convert string list to a standard array
        String [] headers = headerList.toArray( new String[ 0 ] );

        //
        // Try to get content data, if any
        // <data>JSON data</data>
        //
        String body = ""; // message content
        LuaValue dataVal = LuaXmlTable.getChild( req, "data" );
        // Without a data table the body stays an empty string, and that empty string is what PING,
        // CLOSE or send receives.
        if( dataVal != null && dataVal.istable() )
        {
            LuaTable dataTab = dataVal.checktable();
            body = LuaJsonTable.encodeJsonValue( dataTab, 0 ) + CRLF;
            log.deb( "Body = " + body );
        }

        Transaction transaction = (Transaction)arg1.checktable();

        // Re-use existing connection if available and connection is good
        PalWebSocketClient wsclient = null;

        //
        // Check if we have an active connection we can use
        //
        try {
            // Need a WebSocket event buffer for WebSocket events
            TransportBuffer eventBuf = transaction.getEventTemplate();
            // A live connection from an earlier submit on this transaction is reused. Only the
            // method and body matter then: the URL, path and headers of this request are not used,
            // and a new client is never created.
            if( eventBuf != null && eventBuf instanceof WebSocketEventBuffer )
            {
                wsclient = ((WebSocketEventBuffer)eventBuf).getConnection();
                if( wsclient != null && wsclient.isConnected() )
                {
                    // Use the existing WebSocket object
                    if( "PING".equals( method ) )
                    {
                        wsclient.ping( body );
                    }
                    else if( "CLOSE".equals( method ) )
                    {
                        wsclient.close( body );
                    }
                    else
                    {
                        wsclient.send( body );
                    }
                    return 0;
                }
            }
        } catch( Exception e )
        {
            log.err( "teles_c5_submit_websocket", e );
        }
        
        // Send the WebSocket request
        try {
            // Create a new WebSocket client
            wsclient = new PalWebSocketClient( transaction, host, port, wsurl + wspath, headers, body );

            // Save the template for the response
            transaction.setResponseTemplate( new RestResponseBuffer( transaction, "GET" ) );
            // Save the template for the event
            transaction.setEventTemplate( new WebSocketEventBuffer( transaction, wsclient ) );
            
            // Connect WebSocket connection
            log.deb( "submit_websocket: connect " + wsurl + wspath );
            wsclient.connect();
        } catch( Exception e )
        {
            log.err( "teles_c5_submit_websocket", e );
            return -1;
        }

        // A connection that fails after connect() started reports through the event buffer.
        return 0;
    }

    /**
     * // Get passed-in chunk size to override the configured size
     * // <RESTrequest chunkSize="number">
     * @param req request table
     * @return chunk size in bytes
     */
    private int get_chunk_size( LuaTable req )
    {
        int chunkSize = 0;
        LuaValue chunkSizeVal = LuaXmlTable.getChild( req, "chunkSize" );
        // The result is 0 when chunkSize is absent, empty or not an integer; a parse failure is
        // logged, not propagated.
        if( chunkSizeVal!= null )
        {
            try {
                String chunkSizeStr = chunkSizeVal.tojstring();
                if( chunkSizeStr != null && chunkSizeStr.length() > 0 )
                {
                    chunkSize = Integer.parseInt( chunkSizeStr );
                    log.info( "submit: chunk size set to " + chunkSize );
                }
            }
            catch( Exception e )
            {
                log.err( "submit_rest_request: chunk size", e );
            }
        }
        return chunkSize;
    }

    /**
     * Get the named parameter from the request table.
     * 
     * @param req request table
     * @param name parameter name
     * @return value string
     */
    private String get_request_string( LuaTable req, String name )
    {
        String ret = null;
        LuaValue val = LuaXmlTable.getChild( req, name );
        // null is returned only when the child is absent; any present value is converted with
        // tojstring.
        if( val != null )
        {
            ret = val.tojstring();
        }
        return ret;
    }

    // Reserved symbols to be mapped to hex notation
    static private final String reservedChars = ":@#[]!$'()*+,;";

    /**
     * Encode URLs
     * 
     * @param url raw url
     * @return encoded url
     */
    private String encodeUrl( String url )
    {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < url.length(); i++ )
        {
            char ch = url.charAt( i );
            // Each reserved character becomes "%" plus the lowercase hex of its code, e.g. ':'
            // gives "%3a" and '[' gives "%5b". The characters '/', '?', '%' and space are not in
            // the set, so path separators, queries and already-encoded sequences pass through
            // unchanged.
            int idx = reservedChars.indexOf( ch );
            if( idx != -1 )
            {
                // Escape reserved sequence
                sb.append( "%" + Integer.toHexString( ch ) );
            }
            else {
                sb.append( ch );
            }
        }
        return sb.toString();
    }

}
