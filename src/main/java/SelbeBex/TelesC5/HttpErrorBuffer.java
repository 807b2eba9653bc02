package SelbeBex.TelesC5;

import SelbeBex.common.Association;
import SelbeBex.common.Transaction;

/**
 * An HTTP error for the script, in the shape of a RESTresponse. A 401 status line makes
 * the association's persistent REST error 401.
 */
public class HttpErrorBuffer extends RestResponseBuffer
{
    public HttpErrorBuffer( Transaction transaction, String method )
    {
        super( transaction, method );
    }

    public void processBuffer( Association association, Transaction transaction )
    {
        if( header != null && header.matches( "(?s)HTTP/\\S+ 401\\b.*" ) )
        {
            association.setPersistentRestError( 401 );
        }
        super.processBuffer( association, transaction );
    }
}
