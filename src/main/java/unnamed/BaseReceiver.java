/*
 * Wraps every broadcast in a try that sends any Throwable from a subclass's handleIntent to
 * Log.report, so it never escapes onReceive.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver whose subclasses only see the intent.
 */
public abstract class BaseReceiver extends BroadcastReceiver {
    public abstract void handleIntent(Intent intent);

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            handleIntent(intent);
        } catch (Throwable t) {
            Log.report(t);
        }
    }
}
