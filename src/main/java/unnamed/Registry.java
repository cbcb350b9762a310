/*
 * Runs on its own background-priority thread. notifyChanged and select queue messages 0 and 1 for
 * it, and handleMessage either saves the books' state or looks up the bookmark at the current
 * position.
 */
package unnamed;

/**
 * Background worker that keeps others informed of what outside steering did. notifyChanged: a
 * timer paused playback, so the books' state is written at once (the device may sleep before
 * anything else saves it). select: the bookmark at the play position was asked for, so the
 * screens are told about it (UI event 2) and show it.
 */
public final class Registry extends MessageDispatcher {
    public static Registry instance;

    public final void notifyChanged(int reason) {
        send(0, reason, 0, null);
    }

    public final void select(int which) {
        send(1, which, 0, null);
    }

    @Override
    public final void setup() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    @Override
    public final void handleMessage(int what, int arg1, int arg2, Object obj) {
        if (what == 0) {
            Notifier.saveState(false);
        } else {
            Track track = PlaybackEngine.currentTrack;
            if (track != null) {
                // entryAt matches the whole second of the position, so null is sent when no
                // bookmark is there.
                MessageHandler.sendToHandler(2, track.entryAt(track.position));
            }
        }
    }
}
