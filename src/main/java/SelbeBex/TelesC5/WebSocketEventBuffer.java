package SelbeBex.TelesC5;

import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;

/**
 * A WebSocket event for the script, a "WebSocketevent". The transaction keeps one as the
 * template that holds the connection; each copy carries one event.
 */
public class WebSocketEventBuffer extends TransportBuffer
{
    private final PalWebSocketClient connection;

    public WebSocketEventBuffer( Transaction transaction, PalWebSocketClient connection )
    {
        super( transaction );
        this.connection = connection;
    }

    public WebSocketEventBuffer( WebSocketEventBuffer template )
    {
        this( template.transaction, template.connection );
    }

    public PalWebSocketClient getConnection()
    {
        return connection;
    }

    protected String getName()
    {
        return "WebSocketevent";
    }

    public void close()
    {
        connection.close();
    }
}
