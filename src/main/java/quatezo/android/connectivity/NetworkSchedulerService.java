/*
 * A service with no binding interface: onBind returns null, so no client can bind to it.
 */
package quatezo.android.connectivity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NetworkSchedulerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
