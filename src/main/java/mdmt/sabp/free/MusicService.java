/*
 * Keeps a foreground service alive and turns the button codes carried by its start intents into
 * actions on the current playback engine, or into shutting the app down. The static service field
 * is set and cleared under the class lock, which is where MediaSessionController waits for it.
 */
package mdmt.sabp.free;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.AppGlobals;
import unnamed.Labels;
import unnamed.MediaSessionController;
import unnamed.PlaybackEngine;

/**
 * The service that holds the playback notification in the foreground. MediaSessionController
 * starts it and waits on MusicService.class until onCreate publishes it. The notification's and
 * widgets' buttons start it with extra "0": 0..3 the notification's seek buttons, 4 start/pause,
 * 5..7 the widgets' seek buttons, 9 close, 10 the notification swiped away.
 */
public final class MusicService extends Service {
    /**
     * Non-null from onCreate until onDestroy; read it under the MusicService.class lock.
     */
    public static Service service;

    @Override
    public void onCreate() {
        synchronized (MusicService.class) {
            service = this;
            MusicService.class.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        synchronized (MusicService.class) {
            service = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without extra "0", gives -1, which matches no branch, so the call
        // only returns.
        int button = intent == null ? -1 : intent.getIntExtra("0", -1);
        PlaybackEngine engine = PlaybackEngine.current;
        if (engine != null) {
            if (button >= 0 && button <= 3) {
                // Codes 0..3 pick seekLabels[4..7]; for example, code 2 sends seekLabels[6].
                engine.handleAction(Labels.seekLabels[4 + button]);
            } else if (button == 4) {
                engine.handleAction(-32767);
            } else if (button >= 5 && button <= 7) {
                // Widget codes 5..7 pick seekLabels[25..27]; for example, code 6 sends
                // seekLabels[26].
                engine.handleAction(Labels.seekLabels[20 + button]);
            }
        }
        if (button == 9) {
            AppGlobals.finishAll();
        } else if (button == 10 && MainActivity.instances.length == 0 && !PlaybackEngine.playing) {
            // Swiped away while paused with no screen open: the state is saved and, once the
            // controller has handled what it has queued, the process ends.
            AppGlobals.finishAll();
            MediaSessionController.instance.send(2, 0, 0, null);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
