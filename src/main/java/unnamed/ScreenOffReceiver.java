/*
 * Records when the screen last went off, in whole seconds since the epoch, and resets it to 0 for
 * any other action received. It then calls Notifier.refresh(true).
 */
package unnamed;

import android.content.Intent;

public final class ScreenOffReceiver extends BaseReceiver {
    public volatile long screenOffTime;

    public static ScreenOffReceiver instance;

    @Override
    public final void handleIntent(Intent intent) {
        this.screenOffTime = Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                ? System.currentTimeMillis() / 1000L
                : 0L;
        Notifier.refresh(true);
    }
}
