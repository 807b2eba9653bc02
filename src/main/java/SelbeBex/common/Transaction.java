package SelbeBex.common;

import java.io.Closeable;

/**
 * One request's state, made for one Association, which holds it. Its numeric id stands in
 * the field "ID"; the script's function in the field "callback" receives its events.
 */
public class Transaction extends LuaXmlTable
{
    private final Association association;
    private TransportBuffer responseTemplate;
    private TransportBuffer eventTemplate;
    private volatile Closeable connection;

    public Transaction( Association association )
    {
        this.association = association;
        set( "ID", association.add( this ) );
    }

    public Association getAssociation()
    {
        return association;
    }

    public TransportBuffer getResponseTemplate()
    {
        return responseTemplate;
    }

    public void setResponseTemplate( TransportBuffer responseTemplate )
    {
        this.responseTemplate = responseTemplate;
    }

    public TransportBuffer getEventTemplate()
    {
        return eventTemplate;
    }

    public void setEventTemplate( TransportBuffer eventTemplate )
    {
        this.eventTemplate = eventTemplate;
    }

    /**
     * The connection of the running REST request, which a cancel closes.
     */
    public Closeable getConnection()
    {
        return connection;
    }

    public void setConnection( Closeable connection )
    {
        this.connection = connection;
    }
}
