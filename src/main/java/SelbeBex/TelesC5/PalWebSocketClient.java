/*
 * Wraps a WebSocket client for one transaction. The constructor works out the address to reach and
 * the handshake headers. Each library callback becomes a buffer copied from one of the
 * transaction's templates and queued with enqueue. Opening yields a RESTresponse carrying the
 * handshake status. Messages, closes and errors yield WebSocketevent buffers whose header names
 * the kind of event.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.Transaction;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A transaction's WebSocket connection; what happens on it reaches the script through the
 * transaction's templates.
 */
public class PalWebSocketClient extends WebSocketClient
{
    private final Transaction transaction;
    private final String body;

    /**
     * @param host the address to reach at port, or null for the URL's own
     * @param headers "Name: value" lines
     * @param body sent once the connection is open, unless empty
     */
    public PalWebSocketClient( Transaction transaction, String host, int port, String url,
                               String[] headers, String body ) throws URISyntaxException
    {
        // The URL is parsed twice, once for the target and once for the headers. A malformed URL
        // throws URISyntaxException before any connection is made.
        super( target( new URI( url ), host, port ), headerMap( new URI( url ), host, headers ) );
        this.transaction = transaction;
        this.body = body;
    }

    private static URI target( URI uri, String host, int port ) throws URISyntaxException
    {
        return host == null ? uri
            : new URI( uri.getScheme(), null, host, port, uri.getPath(), uri.getQuery(), null );
    }

    // Reaching another address, the Host header still names the URL's
    private static Map<String, String> headerMap( URI uri, String host, String[] headers )
    {
        Map<String, String> map = new HashMap<String, String>();
        if( host != null )
        {
            // Host is put first, so a Host line among the caller's headers replaces it.
            map.put( "Host", uri.getHost() + ( uri.getPort() > 0 ? ":" + uri.getPort() : "" ) );
        }
        for( String header : headers )
        {
            int colon = header.indexOf( ':' );
            // Each header is split at its first colon. A repeated name keeps its last value, and
            // map keys are case-sensitive.
            map.put( header.substring( 0, colon ).trim(), header.substring( colon + 1 ).trim() );
        }
        return map;
    }

    public void onOpen( ServerHandshake handshake )
    {
        RestResponseBuffer response = new RestResponseBuffer( (RestResponseBuffer)transaction.getResponseTemplate() );
        // The header mimics a status line, for example "HTTP/1.1 101 Switching Protocols\r\n".
        response.setHeader( "HTTP/1.1 " + handshake.getHttpStatus() + " " + handshake.getHttpStatusMessage() + "\r\n" );
        response.enqueue();
        // The body goes out only once the connection is open, and an empty body sends nothing.
        if( !body.isEmpty() )
        {
            send( body );
        }
    }

    public void onMessage( String message )
    {
        event( "MESSAGE", message );
    }

    public void onClose( int code, String reason, boolean remote )
    {
        // The close code becomes part of the header, for example "CLOSE 1000", and the reason
        // becomes the content.
        event( "CLOSE " + code, reason );
    }

    public void onError( Exception ex )
    {
        event( "ERROR", String.valueOf( ex ) );
    }

    private void event( String header, String content )
    {
        // Copying the template carries the template's connection into each event, so every event
        // refers to this client.
        WebSocketEventBuffer event = new WebSocketEventBuffer( (WebSocketEventBuffer)transaction.getEventTemplate() );
        event.setHeader( header );
        event.setContent( content );
        event.enqueue();
    }

    public boolean isConnected()
    {
        return isOpen();
    }

    public void ping( String payload )
    {
        PingFrame frame = new PingFrame();
        // The payload is sent as the ping frame's application data, encoded as UTF-8.
        frame.setPayload( ByteBuffer.wrap( payload.getBytes( StandardCharsets.UTF_8 ) ) );
        sendFrame( frame );
    }

    public void close( String reason )
    {
        // CloseFrame.NORMAL is close code 1000.
        close( CloseFrame.NORMAL, reason );
    }
}
