/*
 * Writes one info line to the Android log with the engine's book name and its book position in ms.
 */
package unnamed;

/**
 * Reports in the log where the auto-timer paused playback.
 */
public final class StateReporter {
    public static void report(PlaybackEngine engine) {
        Book book = engine.getBook();
        android.util.Log.i(Log.TAG, "auto-timer pause: " + book.name + " at " + book.position + " ms");
    }
}
