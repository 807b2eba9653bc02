/*
 * Gives the script functions one shared logger named SelbeBex.script. deb writes at FINE, so it
 * shows only where that logger's level lets FINE records through.
 */
package SelbeBex.logging;

import java.util.logging.Logger;

/**
 * Log of the script functions.
 */
public class ScriptLog
{
    private static final ScriptLog instance = new ScriptLog();
    private final Logger logger = Logger.getLogger( "SelbeBex.script" );

    public static ScriptLog getInstance()
    {
        return instance;
    }

    public void deb( String msg )
    {
        logger.fine( msg );
    }
}
