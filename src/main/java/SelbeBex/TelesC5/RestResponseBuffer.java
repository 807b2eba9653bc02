package SelbeBex.TelesC5;

import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;

import org.luaj.vm2.LuaValue;

/**
 * A REST answer for the script: a "RESTresponse" event with method, header, and content or
 * the decoded result, and complete: true for the whole answer, false for a piece of a long
 * array. The transaction keeps one as the template that each delivery copies.
 */
public class RestResponseBuffer extends TransportBuffer
{
    private final String method;
    private LuaXmlTable xml;
    private boolean complete = true;

    public RestResponseBuffer( Transaction transaction, String method )
    {
        super( transaction );
        this.method = method;
    }

    public RestResponseBuffer( RestResponseBuffer template )
    {
        this( template.transaction, template.method );
    }

    /**
     * @param xml the decoded tree, holding "result"
     * @param complete whether it is the whole answer
     */
    public RestResponseBuffer( RestResponseBuffer template, LuaXmlTable xml, boolean complete )
    {
        this( template );
        this.xml = xml;
        this.complete = complete;
    }

    protected String getName()
    {
        return "RESTresponse";
    }

    protected void fill( LuaXmlTable event )
    {
        event.set( "method", method );
        event.set( "complete", LuaValue.valueOf( complete ) );
        if( xml != null )
        {
            event.set( "result", LuaXmlTable.getChild( xml, "result" ) );
        }
    }
}
