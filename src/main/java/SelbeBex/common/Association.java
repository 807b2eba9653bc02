package SelbeBex.common;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One connection config (children server and identification) with the transactions it holds
 * and the queue of buffers waiting to reach the script.
 */
public class Association extends LuaXmlTable
{
    private final Map<Long, Transaction> transactions = new ConcurrentHashMap<>();
    private final BlockingQueue<TransportBuffer> queue = new LinkedBlockingQueue<>();
    private long lastId;
    private volatile int persistentRestError;

    synchronized long add( Transaction transaction )
    {
        transactions.put( ++lastId, transaction );
        return lastId;
    }

    void remove( Transaction transaction )
    {
        transactions.values().remove( transaction );
    }

    public Transaction getTransactionById( long id )
    {
        return transactions.get( id );
    }

    public boolean validateTransaction( Transaction transaction )
    {
        return transactions.containsValue( transaction );
    }

    public int getPersistentRestError()
    {
        return persistentRestError;
    }

    public void setPersistentRestError( int persistentRestError )
    {
        this.persistentRestError = persistentRestError;
    }

    void enqueue( TransportBuffer buffer )
    {
        queue.add( buffer );
    }

    /**
     * Waits up to millis for the next buffer and hands it to the script.
     *
     * @return false when none came
     */
    public boolean processQueue( long millis ) throws InterruptedException
    {
        TransportBuffer buffer = queue.poll( millis, TimeUnit.MILLISECONDS );
        if( buffer == null )
        {
            return false;
        }
        buffer.processBuffer( this, buffer.transaction );
        return true;
    }
}
