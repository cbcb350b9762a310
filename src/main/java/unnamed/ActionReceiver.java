/*
 * Routes each broadcast by the kind it was made with. Media keys go to MessageHandler, volume
 * changes drop the cached storage roots, lock-screen changes refresh the session, and shutdown
 * saves the state.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The broadcasts that MediaSessionController.setup registers, by kind: 1 the app's own action
 * "mdmt.sabp.0" carrying a media key, 2 a volume mounted, unmounted or removed, 3 user present or
 * screen off (the notification's style follows the lock screen), 4 the device shutting down.
 */
public final class ActionReceiver extends BaseReceiver {
    /**
     * Fixed at construction; values other than 1..3 take the shutdown branch.
     */
    public final int kind;

    public ActionReceiver(int kind) {
        this.kind = kind;
    }

    /** Registers itself for the shutdown, so that the books' state is saved before power-off. */
    public ActionReceiver(Context context) {
        this.kind = 4;
        // Only this constructor registers the receiver; receivers of kinds 1..3 are left for their
        // creator to register.
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SHUTDOWN));
    }

    @Override
    public final void handleIntent(Intent intent) {
        switch (kind) {
            case 1:
                MessageHandler.dispatchMediaKey(intent);
                break;
            case 2:
                // The storage roots are listed again when next needed, and the lists show what
                // the volumes hold now: bursts of volume events refresh once.
                StorageRoot.roots = null;
                MessageHandler.instance.sendNow(27, 0, 0, null);
                break;
            case 3:
                MediaSessionController.refresh();
                break;
            default:
                // Reached for kind 4 and for any kind outside 1..3.
                Notifier.saveState(true);
                break;
        }
    }
}
