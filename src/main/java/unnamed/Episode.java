/*
 * Builds a track from one audio file and takes over two things: a duration already found for its
 * name and size, and the bookmarks saved under its path.
 */
package unnamed;

import java.io.File;

/**
 * A track that is one audio file.
 */
public class Episode extends Track {
    public String path;
    public long size;
    public int flags; // 0x20: the duration is fixed and no scan replaces it
    public String coverKey; // the file whose embedded picture is the cover

    public Episode(File file) {
        path = file.getPath();
        name = file.getName();
        size = file.length();
        coverKey = path;
        // A duration already found for this name and size is taken over; otherwise it is
        // scanned later.
        DurationCache known = DurationCache.find(name, size);
        if (known != null) {
            duration = known.duration;
            kind = 1;
        } else {
            // Bit 64 is set only when no stored duration was found for this name and size.
            kind = 1 | 64;
        }
        // The bookmarks kept for this file become this track's.
        synchronized (Notifier.bookmarks) {
            Credit[] saved = Notifier.bookmarks.get(path);
            if (saved != null) {
                bookmarks = credits = new Credit[saved.length];
                for (int i = 0; i < saved.length; i++) {
                    // Each saved position is divided by 1000 for the new Credit, which is tied to
                    // this track. The copies then replace the saved array under the same path.
                    bookmarks[i] = new Credit(saved[i].position / 1000, this);
                    bookmarks[i].name = saved[i].name;
                }
                Notifier.bookmarks.put(path, bookmarks);
            }
        }
    }
}
