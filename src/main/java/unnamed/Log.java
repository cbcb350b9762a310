/*
 * Gathers the app's static services in one class. Failures go through report into logcat and into
 * the pending buffer, and flush appends that buffer to a file. Keys arrive at handleKey and
 * handleMediaKey and become PlaybackEngine actions. The sleep timer keeps its state in timerLeft
 * and timerDeadline and counts only while playing; message 23 pauses and message 11 refreshes the
 * notification. The auto-timer reads its minutes from NativeTable slots 14 and 15 and arms
 * messages 22 and 25 through MessageHandler, while saveSettings writes the settings array for both
 * the main thread and Notifier's writer thread.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.storage.StorageVolume;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;

/**
 * The app's static services: failure reports, keys, the sleep timer and the auto-timer, and
 * helpers for storage volumes, covers and certificates.
 */
public final class Log {
    public static final String TAG = "sabp";

    /**
     * The cover's picture, read natively through the stream's buffer; null when it can't be
     * read. The callers pass 0, 0 for width and height: the picture is decoded at full size.
     */
    public static Bitmap decode(CoverLoader cover, int width, int height, NativeBufferStream stream) {
        // The whole file is the picture: the stream is pointed at the descriptor from offset 0
        // through file.length(), and its position and mark are reset so that values left from an
        // earlier decode do not carry over.
        File file = new File(cover.source.path);
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            stream.fd = pfd.getFd();
            stream.baseOffset = 0;
            stream.limit = (int) file.length();
            stream.position = 0;
            stream.markPos = 0;
            // decodeStream runs while pfd is still open; try-with-resources closes the descriptor
            // only after the bitmap has been returned, so stream.fd is no longer valid once this
            // method ends.
            return BitmapFactory.decodeStream(stream, null, stream.decodeOptions);
        } catch (IOException e) {
            return null;
        }
    }

    /** The volume's root folder; null when it has none (not mounted). */
    public static File volumeDirectory(StorageVolume volume) {
        // StorageVolume.getDirectory exists from API 30 on; older levels fall back to getPath,
        // which becomes a File unless it is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return volume.getDirectory();
        }
        String path = volume.getPath();
        return path == null ? null : new File(path);
    }

    /** Null for a null file or one that can't be resolved. */
    public static String canonicalPath(File file) {
        if (file == null) {
            return null;
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file path that an intent's location names: a path, or a file: URI. Null for anything
     * that is not an absolute path.
     */
    public static String parseLocation(String location) {
        if (location.startsWith("file:")) {
            location = android.net.Uri.parse(location).getPath();
            if (location == null) {
                return null;
            }
        }
        return location.startsWith("/") ? location : null;
    }

    /** The volume's path as API levels below 30 give it. */
    public static String pathOf(StorageVolume volume) {
        return volume.getPath();
    }

    /** The path of the volume's root folder, null when it has none. */
    public static String volumePath(StorageVolume volume) {
        File dir = volumeDirectory(volume);
        return dir == null ? null : dir.getPath();
    }

    /**
     * Lets go of an engine whose book has ended and saves the state. True when the engine had
     * already been replaced, so that what follows should not start playing.
     */
    public static boolean detach(PlaybackEngine engine) {
        // The book's use time is stamped before the save, so the saved state includes it.
        engine.getBook().lastUsed = AppGlobals.coarseTime();
        Notifier.saveState(false);
        // This is an identity comparison: a new engine created while this one was finishing makes
        // the result true.
        return engine != PlaybackEngine.current;
    }

    /** True once ms have passed since the elapsedRealtime() value start. */
    public static boolean hasElapsed(long start, long ms) {
        // Uses elapsedRealtime, which keeps counting in deep sleep; with start 1000 and ms 500,
        // the result turns true at 1500.
        return SystemClock.elapsedRealtime() - start >= ms;
    }

    /** True when every bit of mask is set in value. */
    public static boolean hasFlags(int value, int mask) {
        return (value & mask) == mask;
    }

    /**
     * True while the time of day lies in the auto-timer's window: from slot 14 to slot 15
     * (minutes since midnight), through midnight when the stop is earlier. Equal times: never.
     */
    public static boolean isScheduleRunning() {
        int start = NativeTable.values[14], stop = NativeTable.values[15];
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int minute = c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
        // With start 1320 (22:00) and stop 360 (06:00), 23:30 (1410) passes through minute >=
        // start and 03:00 (180) through minute < stop, while noon (720) fails both tests.
        return start < stop ? minute >= start && minute < stop
                : start > stop && (minute >= start || minute < stop);
    }

    /**
     * Set by handleKey for any key it does not steer.
     */
    public static boolean keyUnhandled;
    public static boolean pauseHeld;
    public static boolean resumePending;
    public static boolean stopHeld;
    public static boolean switching;
    // True while a sleep timer is set and its minute ticks (message 11) run.
    public static boolean timerNotice;
    /**
     * The SHA-256 of each certificate that signs the package, read from the info that
     * getPackageInfo gave with GET_SIGNING_CERTIFICATES (API 28 on) or GET_SIGNATURES (before).
     * None when the info carries no certificates.
     */
    public static byte[][] certificateDigests(PackageInfo info) {
        android.content.pm.Signature[] certificates;
        // SigningInfo arrived with API 28; earlier levels read the signatures array instead.
        if (Build.VERSION.SDK_INT >= 28) {
            android.content.pm.SigningInfo signing = info.signingInfo;
            // Info fetched without the signing flag has no signingInfo; an empty array, not null,
            // comes back, so callers can loop without checking.
            if (signing == null) return new byte[0][];
            // Several signers sign together; one signer may have rotated keys, all in its history.
            certificates = signing.hasMultipleSigners() ? signing.getApkContentsSigners()
                    : signing.getSigningCertificateHistory();
        } else {
            certificates = info.signatures;
        }
        if (certificates == null) return new byte[0][];
        byte[][] digests = new byte[certificates.length][];
        try {
            java.security.MessageDigest sha256 = java.security.MessageDigest.getInstance("SHA-256");
            for (int i = 0; i < certificates.length; i++) {
                // One MessageDigest is reused, because digest() hashes the bytes and then resets
                // it; each entry is therefore a separate 32-byte hash.
                digests[i] = sha256.digest(certificates[i].toByteArray());
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Android has SHA-256.
            throw new IllegalStateException(e);
        }
        return digests;
    }

    /** The sleep timer's time left in ms now, -1 when no timer runs (the notification's text). */
    public static int timeLeftNow() {
        return timeLeftAt(SystemClock.uptimeMillis());
    }

    /**
     * The uptime parameter lets refreshFrom count from the moment playback resumed instead of from
     * now.
     */
    public static int timeLeftAt(long uptime) {
        // Zero means no timer. While playing, a deadline of 70000 with uptime 40000 gives 30000
        // ms, and past the deadline max clamps the result to 0 instead of going negative.
        if (timerLeft == 0L) {
            return -1;
        }
        // While playing the deadline counts; paused, the timer keeps what was left.
        return (int) (PlaybackEngine.playing ? Math.max(0L, timerDeadline - uptime) : timerLeft);
    }

    // Uptime of the auto-timer's pause (message 22); 0 when none is armed.
    public static long pauseTime;
    public static long resumeTime;
    // Wall-clock time of the auto-timer's next edge (message 25); 0 when it is off.
    public static long scheduleTime;
    public static long stopDelay;
    public static long stopTime;
    // The sleep timer: uptime of its end while playing, and its length, or what was left when
    // playback stopped; timerLeft is 0 when no timer is set.
    public static long timerDeadline;
    public static long timerLeft;
    /** Reports a state that should not occur, with its code; the caller goes on. */
    public static void fail(int code) {
        // The Error is never thrown; it only carries the message and a stack trace that shows
        // where fail was called.
        report(new Error("failure " + code));
    }

    public static void fail(int code, String text) {
        report(new Error("failure " + code + ": " + text));
    }

    public static void failWithText(int code, String text) {
        fail(code, text);
    }

    public static void failWithValue(int code, int value) {
        // For example, failWithValue(7, 42) reports "failure 7: 42".
        fail(code, Integer.toString(value));
    }

    /** Appends the failures reported since the last flush to the log file beside the state files. */
    public static void flush() {
        String text;
        // The text is taken out under the lock and written outside it, so report calls on other
        // threads don't wait on file I/O; anything reported in the meantime waits for the next
        // flush.
        synchronized (pending) {
            if (pending.length() == 0) return;
            text = pending.toString();
            pending.setLength(0);
        }
        // Opened in append mode, so the file grows across flushes and across runs.
        try (java.io.FileWriter out = new java.io.FileWriter(new File(AppGlobals.appContext.getFilesDir(), "log"), true)) {
            out.write(text);
        } catch (IOException e) {
            // A failed write is only logged; the text already taken out is not put back.
            android.util.Log.w(TAG, e);
        }
    }

    /**
     * A key on the main screen: space and the media keys steer playback; any other key is left
     * to the system through keyUnhandled.
     */
    public static void handleKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
                // Space goes down the same path as the play/pause media key.
                handleMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                return;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                handleMediaKey(keyCode);
                return;
        }
        // Only keys outside the cases above reach this line.
        keyUnhandled = true;
    }

    /**
     * A media key from a headset, another device or the session: play/pause and the headset
     * button toggle, play and pause only start or pause, stop pauses, next and previous change
     * the track, fast forward and rewind skip 30 s.
     */
    public static void handleMediaKey(int keyCode) {
        PlaybackEngine engine = PlaybackEngine.current;
        // With no engine loaded, every media key is ignored.
        if (engine == null) {
            return;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // PLAY and PAUSE send the same toggle action; checking playing first keeps a
                // repeated PLAY from pausing and a repeated PAUSE from starting.
                if (!PlaybackEngine.playing) engine.handleAction(-32767);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (PlaybackEngine.playing) engine.handleAction(-32767);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                engine.handleAction(32767);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                engine.handleAction(-32768);
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                engine.handleAction(30);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                engine.handleAction(-30);
                break;
            default:
                // The headset hook and play/pause land here and toggle.
                engine.handleAction(-32767);
                break;
        }
    }

    /** The user moved in the book: it counts as used now (lists sort by it). */
    public static void markActivity() {
        PlaybackEngine.currentBook.lastUsed = AppGlobals.coarseTime();
    }

    /** Playback stopped after the deadline, before message 23 came: the sleep timer ends. */
    public static void onTimerExpired() {
        timerLeft = 0L;
        // Removing message 23 keeps the pending pause from arriving after the timer has ended.
        MessageHandler.instance.removeMessages(23);
    }

    /**
     * Message 11. The notification shows the timer's time left in whole minutes, so while a timer
     * is set it is refreshed whenever that number changes (each minute while paused); the ticks
     * end with the timer.
     */
    public static void onTimerTick() {
        if (timerLeft == 0L) {
            // Clearing timerNotice and not resending message 11 is what ends the chain of ticks.
            timerNotice = false;
            return;
        }
        refresh();
        int left = timeLeftNow();
        // While playing, the next tick lands when the minute count drops: 150000 ms left gives
        // (149999 % 60000) + 1 = 30000, reaching 120000, and exactly 120000 left gives 60000.
        // While paused the time does not move, so a plain minute is used.
        int delay = PlaybackEngine.playing && left > 0 ? (left - 1) % 60000 + 1 : 60000;
        MessageHandler.instance.sendDelayed(11, 0, 0, null, delay);
    }

    /** Playback moved or changed state: the notification, session and widgets show it. */
    public static void refresh() {
        MediaSessionController.refresh();
    }

    /** As refresh, with the sleep timer's time left counted from uptime (playback resumed then). */
    public static void refreshFrom(long uptime) {
        // Passes the time left, computed against the given uptime, straight to the session
        // controller.
        MediaSessionController.dispatch(timeLeftAt(uptime), false);
    }

    /** Logs a caught failure; the app goes on. */
    public static void report(Throwable error) {
        // Logged at once and also queued in pending for flush to write to the file.
        android.util.Log.e(TAG, "reported", error);
        synchronized (pending) {
            pending.append(error).append('\n');
        }
    }

    // Failures reported since the last flush.
    public static final StringBuilder pending = new StringBuilder();
    /**
     * Unlike report(Throwable), this overload and the reportError overloads below only reach
     * logcat; nothing is queued for the log file.
     */
    public static void report(int code, String text) {
        android.util.Log.w(TAG, code + ": " + text);
    }

    public static void reportError(Error error, int code, String text) {
        android.util.Log.e(TAG, code + ": " + text, error);
    }

    public static void reportError(int code, int value) {
        android.util.Log.e(TAG, code + ": " + value);
    }

    /**
     * Writes the settings array into Notifier's settings file; the main thread and Notifier's
     * writer thread both call it, one write at a time.
     */
    public static synchronized void saveSettings() {
        // The format is the count followed by each value, all as varints; Notifier's constructor
        // reads them back in the same order and reads no more than its 64 slots.
        int[] values = NativeTable.values;
        VarIntBuffer buf = new VarIntBuffer(0);
        buf.writeVarInt(values.length);
        for (int v : values) buf.writeVarInt(v);
        // The whole buffer is built first, then written in one call from the start of buffer up to
        // position.
        VarIntBuffer.writeFile(Notifier.instance.files[0], buf.buffer, buf.position);
    }

    /**
     * Message 24, sent when the auto-timer's times change or the app starts, with whether its
     * window runs now: the schedule's pause is armed (unless it is) or dropped to match, and with
     * update the next edge too.
     */
    public static void setSchedule(boolean running, boolean update) {
        // The window is closed, so the pending pause is dropped.
        if (!running) {
            pauseTime = 0L;
            MessageHandler.instance.removeMessages(22);
        } else if (pauseTime == 0L) {
            startSchedule();
        }
        if (update) updateSchedule();
    }

    /**
     * The auto-timer's window opened: playback pauses (message 22) one default timer length
     * (slot 13, with its chapter-end bit) from now.
     */
    public static void startSchedule() {
        // uptimeMillis is the clock that sendEmptyMessageAtTime uses; with slot 13 at its default
        // of 30, the pause comes 1,800,000 ms from now.
        pauseTime = SystemClock.uptimeMillis() + timerLength(NativeTable.values[13]);
        MessageHandler handler = MessageHandler.instance;
        // Removing the old message first keeps a single pause message queued.
        handler.removeMessages(22);
        handler.sendEmptyMessageAtTime(22, pauseTime);
    }

    /**
     * Sets the sleep timer (the dialog's Start): value is minutes, 1 to 999, and bit 0x400 runs on
     * to the end of the track then playing. It counts down only while playing (PlaybackEngine
     * .setPlaying freezes and re-arms it); message 23 at the deadline pauses. Slot 33 keeps the
     * value for the dialog's next opening.
     */
    public static void startTimer(int value) {
        // Slot 33 is written to disk at once, before the timer starts.
        NativeTable.values[33] = value;
        saveSettings();
        MessageHandler handler = MessageHandler.instance;
        handler.removeMessages(23);
        // While paused only timerLeft is set; there is no deadline and no message 23 until
        // playback starts.
        timerLeft = timerLength(value);
        if (PlaybackEngine.isPlaying()) {
            timerDeadline = SystemClock.uptimeMillis() + timerLeft;
            handler.sendEmptyMessageAtTime(23, timerDeadline);
        }
        // One chain of ticks, whatever ran before.
        timerNotice = true;
        handler.removeMessages(11);
        onTimerTick();
    }

    /** A timer value in ms: its minutes, plus with 0x400 what then remains of that track. */
    private static long timerLength(int value) {
        // For example, value 0x41E is 30 minutes (0x41E & 0x3ff = 30) plus the chapter-end bit:
        // 1,800,000 ms, plus whatever of the track playing at that point then remains.
        long length = (value & 0x3ff) * 60000L;
        if ((value & 0x400) != 0) {
            // -1 when paused or past the book's end: the minutes alone count then.
            int rest = PlaybackEngine.trackRemainingAfter((int) length);
            if (rest > 0) length += rest;
        }
        return length;
    }

    /** The auto-timer's window closed: its pause is dropped and its next start armed. */
    public static void stopSchedule() {
        // Same as message 24 with running false and update true.
        setSchedule(false, true);
    }

    /**
     * Arms message 25 at the auto-timer's next edge: its stop time while the window runs, else its
     * start time. Equal times turn the auto-timer off.
     */
    public static void updateSchedule() {
        MessageHandler handler = MessageHandler.instance;
        handler.removeMessages(25);
        int start = NativeTable.values[14], stop = NativeTable.values[15];
        // Equal times mean the auto-timer is off: no message 25 is armed and scheduleTime reads 0.
        if (start == stop) {
            scheduleTime = 0L;
            return;
        }
        // Inside the window the next edge is its stop; outside it, its start.
        int edge = isScheduleRunning() ? stop : start;
        long now = System.currentTimeMillis();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(java.util.Calendar.HOUR_OF_DAY, edge / 60);
        c.set(java.util.Calendar.MINUTE, edge % 60);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        // An edge at or before now belongs to the next day: at 23:10 with an edge at 06:00,
        // today's 06:00 has passed, so one day is added.
        if (c.getTimeInMillis() <= now) c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        scheduleTime = c.getTimeInMillis();
        // The delay is at most about a day (86,400,000 ms), which fits in an int.
        handler.sendDelayed(25, 0, 0, null, (int) (scheduleTime - now));
    }
}
