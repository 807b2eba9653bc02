/*
 * Gives the HTTP and WebSocket transport one shared logger named SelbeBex.http, reached through
 * getInstance(). deb, info, warn and err write at FINE, INFO, WARNING and SEVERE.
 */
package SelbeBex.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log of the HTTP and WebSocket transport.
 */
public class HttpLog
{
    private static final HttpLog instance = new HttpLog();
    private final Logger logger = Logger.getLogger( "SelbeBex.http" );

    public static HttpLog getInstance()
    {
        return instance;
    }

    public void deb( String msg )
    {
        logger.fine( msg );
    }

    public void info( String msg )
    {
        logger.info( msg );
    }

    // The message with the stream's text.
    public void info( String msg, Object stream )
    {
        // Joins the two parts with one space. The stream's toString supplies its text, so a null
        // stream prints as "null".
        logger.info( msg + " " + stream );
    }

    public void warn( String msg )
    {
        logger.warning( msg );
    }

    public void err( String msg )
    {
        logger.severe( msg );
    }

    public void err( String msg, Exception e )
    {
        // Passes the exception to the logger, so its stack trace goes with the SEVERE record.
        logger.log( Level.SEVERE, msg, e );
    }
}
