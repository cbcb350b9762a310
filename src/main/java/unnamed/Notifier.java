/*
 * Loads and saves the app's persistent data. The constructor fills the settings array with
 * defaults, overlays whatever files[0] holds, then reads files[1] for the last playback place, the
 * duration cache and the bookmarks, and finally sends message 24 so the auto-timer matches the
 * clock. saveState captures the current book on the caller's thread, then finishes the buffer and
 * writes both files on a single writer thread. It counts queued writes in pending so that a thread
 * waiting on the instance wakes once all of them are done, and it relies on instance being set.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the app's files and keeps them current: files[0] holds the settings array, files[1] the
 * books' state. Both are written with VarIntBuffer and read back once at start-up.
 */
public final class Notifier {
    public static Notifier instance;

    public final File[] files;
    public final Context context;
    // 0 until the saved files have been read, then 1.
    public int state;

    // Read from the state file: whether playback was running when it was written, and the book
    // that was current then with its position, its track's file and the place in it.
    public static boolean wasPlaying;
    public static String savedBook;
    public static int savedPosition;
    public static String savedTrack;
    public static int savedOffset;
    // The tracks' bookmarks by file, saved with the books' state; a track listed again takes them.
    public static final HashMap<String, Credit[]> bookmarks = new HashMap<>();

    public Notifier(Context context) {
        this.context = context;
        File dir = context.getFilesDir();
        files = new File[] { new File(dir, "0"), new File(dir, "1") };
        // There are 64 slots: a settings file with more values is read only up to this size, and
        // one with fewer leaves the remaining slots at their defaults.
        int[] values = new int[64];
        // Defaults: pause on headset unplug, a 30 minute sleep timer; the auto-timer is off while its
        // start and stop times are equal.
        values[0] = 1 << 3;
        values[13] = 30;
        values[33] = 30;
        NativeTable.values = values;
        VarIntBuffer buf = new VarIntBuffer(0);
        // When readFile returns false, the defaults stand.
        if (buf.readFile(files[0], 1)) {
            // Reading restarts at the beginning of the loaded bytes.
            buf.position = 0;
            int count = Math.min(buf.readVarInt(), values.length);
            for (int i = 0; i < count; i++) values[i] = buf.readVarInt();
        }
        if (buf.readFile(files[1], 1)) {
            buf.position = 0;
            // The fields come in the order saveState writes them: playing flag, book path,
            // position, track path, offset, then the duration list and the bookmark list.
            wasPlaying = buf.readVarInt() != 0;
            savedBook = buf.readString();
            savedPosition = buf.readVarInt();
            savedTrack = buf.readString();
            savedOffset = buf.readVarInt();
            for (int n = buf.readVarInt(); n > 0; n--) {
                DurationCache e = new DurationCache(new File(buf.readString()), 0);
                // Entries loaded from disk are marked kind 5, file entries of the duration cache.
                e.kind = 5;
                e.size = buf.readVarLong();
                e.duration = buf.readVarInt();
                DurationCache.put(e);
            }
            for (int n = buf.readVarInt(); n > 0; n--) {
                String path = buf.readString();
                Credit[] a = new Credit[buf.readVarInt()];
                for (int i = 0; i < a.length; i++) {
                    // The first value is the position exactly as saveState wrote it, position /
                    // 1000.
                    a[i] = new Credit(buf.readVarInt(), null);
                    a[i].name = buf.readString();
                }
                bookmarks.put(path, a);
            }
        }
        // Marked as loaded before message 24 is sent.
        state = 1;
        // arg1 is 1 while the auto-timer's window is open now, otherwise 0.
        MessageHandler.instance.sendNow(24, Log.isScheduleRunning() ? 1 : 0, 0, null);
    }

    public boolean hasBatteryPermission() {
        // Below API 23 there are no battery optimizations, so the answer there is always true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || AppGlobals.powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    // Writes the state files in the order they were asked for; pending counts the writes queued.
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();
    private static int pending;

    /**
     * Writes the settings and the books' state (the current book with its track, the durations
     * found and the bookmarks) on the writer thread, then, once no write is left, wakes whoever
     * waits on the notifier (AppGlobals.finishAll). Exiting records that playback is not running.
     */
    public static void saveState(boolean exiting) {
        final Notifier nf = instance;
        final VarIntBuffer buf = new VarIntBuffer(0);
        // The book and track are read now, on the caller's thread, so the saved place is the one
        // at the moment of the call even if the write runs later.
        Book book = PlaybackEngine.currentBook;
        Track track = book != null ? book.track : null;
        buf.writeVarInt(!exiting && PlaybackEngine.playing ? 1 : 0);
        // A null book or track writes null bytes, which the constructor reads back with
        // readString.
        buf.writeBytes(book != null ? book.path.getBytes(AppGlobals.charset) : null);
        buf.writeVarInt(book != null ? book.position : 0);
        buf.writeBytes(track != null ? ((Episode) track).path.getBytes(AppGlobals.charset) : null);
        buf.writeVarInt(track != null ? track.position : 0);
        synchronized (nf) {
            // The count goes up before the task is queued, so pending reaches 0 only after every
            // queued write has finished.
            pending++;
        }
        writer.execute(new Runnable() {
            @Override public void run() {
                // The durations found and the bookmarks are listed here, off the caller's thread.
                synchronized (DurationCache.entries) {
                    // Holding the map's lock keeps other threads from changing it while it is
                    // listed.
                    buf.writeVarInt(DurationCache.entries.size());
                    for (DurationCache e : DurationCache.entries.values()) {
                        buf.writeBytes(e.path.getBytes(AppGlobals.charset));
                        buf.writeVarLong(e.size);
                        buf.writeVarInt(e.duration);
                    }
                }
                synchronized (bookmarks) {
                    buf.writeVarInt(bookmarks.size());
                    for (Map.Entry<String, Credit[]> m : bookmarks.entrySet()) {
                        buf.writeBytes(m.getKey().getBytes(AppGlobals.charset));
                        buf.writeVarInt(m.getValue().length);
                        for (Credit c : m.getValue()) {
                            // Positions are stored in whole seconds: 125,400 ms is written as 125.
                            buf.writeVarInt(c.position / 1000);
                            buf.writeBytes(c.name != null ? c.name.getBytes(AppGlobals.charset) : null);
                        }
                    }
                }
                // The settings file is written on the same single thread, so writes of both files
                // follow the order of the saveState calls.
                Log.saveSettings();
                VarIntBuffer.writeFile(nf.files[1], buf.buffer, buf.position);
                synchronized (nf) {
                    // notifyAll runs only when the last queued write ends, so a waiter in
                    // AppGlobals.finishAll wakes once everything is on disk.
                    if (--pending == 0) nf.notifyAll();
                }
            }
        });
    }

    /** The playback state changed: the books' state is saved. */
    public static void update(boolean stopped) {
        saveState(false);
    }

    /**
     * The screen state or a setting changed: the notification is rebuilt, and after a change of
     * the settings the auto-timer follows its times.
     */
    public static void refresh(boolean screen) {
        // When screen is false a setting changed, and message 24 checks the auto-timer's window
        // again.
        if (!screen) MessageHandler.instance.sendNow(24, Log.isScheduleRunning() ? 1 : 0, 0, null);
        MediaSessionController.refresh();
    }
}
