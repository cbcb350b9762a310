/*
 * Carries one listed entry, a folder or an audio file, together with its known duration. It also
 * keeps a process-wide map of durations keyed by file name plus size, so a later listing or
 * Episode reuses a duration instead of scanning again. Only entries with a positive duration are
 * stored, and every access to the map is synchronized on the map.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;

/**
 * A file's entry with the duration found for it, and the store of found durations by file name
 * and size (kept with the saved state), so a file is scanned once.
 */
public final class DurationCache extends MediaSource2 {
    public static final HashMap<String, DurationCache> entries = new HashMap<>();

    public String path;
    public long size;
    public int flags; // 0x20: the duration is fixed and no scan replaces it

    public DurationCache(Episode episode) {
        name = episode.name;
        path = episode.path;
        size = episode.size;
        duration = episode.duration;
        flags = episode.flags;
        // Kind 5 marks this as an audio-file entry, the same kind the listing constructor gives to
        // files.
        kind = 5;
    }

    /** An entry of a file listing: kind 0 for a folder, 5 for an audio file. */
    public DurationCache(File file, int kind) {
        name = file.getName();
        path = file.getPath();
        this.kind = kind;
        if (kind == 5) {
            size = file.length();
            DurationCache known = find(name, size);
            if (known != null) {
                duration = known.duration;
            }
        }
    }

    private static String keyOf(String name, long size) {
        // The NUL separator keeps name and size apart, so name "a1" with size 2 and name "a" with
        // size 12 give different keys.
        return name + '\0' + size;
    }

    /** The stored entry with a duration for this file name and size, or null. */
    public static DurationCache find(String name, long size) {
        synchronized (entries) {
            return entries.get(keyOf(name, size));
        }
    }

    public static void put(DurationCache entry) {
        if (entry.duration <= 0) {
            return;
        }
        synchronized (entries) {
            entries.put(keyOf(entry.name, entry.size), entry);
        }
    }
}
