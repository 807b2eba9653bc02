package SelbeBex.common;

import java.io.Closeable;
import java.io.IOException;

/**
 * Cancels a transaction: its association lets it go and its WebSocket or running REST request,
 * if any, closes.
 */
public class TransactionCancelBuffer extends TransportBuffer
{
    private final Association association;

    public TransactionCancelBuffer( Association association, Transaction transaction )
    {
        super( transaction );
        this.association = association;
    }

    protected String getName()
    {
        return "cancel";
    }

    public void processBuffer( Association association, Transaction transaction )
    {
        this.association.remove( transaction );
        TransportBuffer events = transaction.getEventTemplate();
        if( events != null )
        {
            events.close();
        }
        Closeable connection = transaction.getConnection();
        if( connection != null )
        {
            try
            {
                connection.close();
            }
            catch( IOException e )
            {
                // the socket could not close cleanly; it is let go either way
            }
        }
    }
}
