package SelbeBex.common;

import org.luaj.vm2.LuaValue;

/**
 * One event for the script: its transaction, header and content.
 */
public abstract class TransportBuffer
{
    protected final Transaction transaction;
    protected String header;
    protected String content;

    protected TransportBuffer( Transaction transaction )
    {
        this.transaction = transaction;
    }

    public void setHeader( String header )
    {
        this.header = header;
    }

    public void setContent( String content )
    {
        this.content = content;
    }

    /**
     * Puts the buffer on its association's queue; any thread may call it.
     */
    public void enqueue()
    {
        transaction.getAssociation().enqueue( this );
    }

    // The event's name, as the script sees it.
    protected abstract String getName();

    // Adds what the buffer holds beside header and content.
    protected void fill( LuaXmlTable event ) {}

    // Closes the connection that the buffer stands for, if any.
    public void close() {}

    /**
     * Calls the transaction's callback with (association, transaction, event). A buffer whose
     * transaction its association no longer holds is dropped.
     */
    public void processBuffer( Association association, Transaction transaction )
    {
        if( !association.validateTransaction( transaction ) )
        {
            return;
        }
        LuaXmlTable event = new LuaXmlTable();
        LuaXmlTable.setName( event, getName() );
        if( header != null )
        {
            event.set( "header", header );
        }
        if( content != null )
        {
            event.set( "content", content );
        }
        fill( event );
        LuaValue callback = transaction.get( "callback" );
        if( callback.isfunction() )
        {
            callback.call( association, transaction, event );
        }
    }
}
