/*
 * Turns system broadcasts into playback actions, but only when AppGlobals.abiIndex is 2. Widget
 * updates call Cleanup.refresh, and media buttons go to MessageHandler. Headset plug and
 * becoming-noisy intents become the codes 0, 1 and 2, which play or pause PlaybackEngine.current.
 * The plugged field keeps the last plug state, which later noisy events read.
 */
package mdmt.sabp.free;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;

import unnamed.Cleanup;
import unnamed.MessageHandler;
import unnamed.AppGlobals;
import unnamed.Features;
import unnamed.BaseReceiver;
import unnamed.PlaybackEngine;

public final class HeadsetReceiver extends BaseReceiver {
	public HeadsetReceiver() { super(); }

	@Override public final void handleIntent(Intent intent) {
		if (!(AppGlobals.abiIndex == 2))
			return;
		String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			Cleanup.refresh();
			return;
		}
		PlaybackEngine engine = PlaybackEngine.current;
		if (engine == null) return;
		int plugevent = -1;
		if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
			plugevent = intent.getIntExtra("state", -1);
		} else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(
				action)) {
			plugevent = 2;
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			MessageHandler.dispatchMediaKey(intent);
			if (isOrderedBroadcast()) abortBroadcast();
			return;
		}
		// Codes are 0 for unplugged, 1 for plugged and 2 for becoming noisy. A missing state extra
		// or any other action leaves -1, which matches no case and does nothing. A noisy event
		// while stopped only sets pendingDelay to 30.
		switch (plugevent) {
			case 0: {
				plugged = false;
				return;
			}
			case 1: {
				plugged = true;
				if (Features.isEnabled(5)) {
					if (PlaybackEngine.isPausedWith(2))
						engine.play();
				}
				return;
			}
			case 2: {
				if (PlaybackEngine.playing) {
					if (plugged) {
						if (Features.isEnabled(
								3))
							engine.pause(2);
					} else {
						engine.pause(
								4);
					}
				} else PlaybackEngine.pendingDelay =
					30;
				return;
			}
		}
	}
	public boolean plugged;
}
