/*
 * Hands each broadcast it receives to a fresh HeadsetReceiver's handleIntent and does nothing
 * else.
 */
package mdmt.sabp.free;

import android.content.Intent;

import unnamed.BaseReceiver;

/**
 * Provider of the 4x2 widget: its updates take the same path as the 4x1 widget's.
 */
public final class Y extends BaseReceiver {
	@Override public final void handleIntent(Intent intent) {
		new HeadsetReceiver().handleIntent(intent);
	}
}
