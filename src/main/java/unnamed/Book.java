/*
 * Models an audiobook as a sequence of tracks on one shared timeline. It caches the listing its
 * subclass produces and turns it into a running PlayerService. episodes fills in each track's
 * start and the book's total duration, and open uses those to find where to resume.
 */
package unnamed;

import java.io.File;

/**
 * A book: audio files played one after another on one timeline, with the place reached in it.
 */
public abstract class Book extends MediaItem {
    public String name;
    public String path; // the folder or file it was opened from
    public String folder; // the folder whose picture is the cover
    public int position; // ms of the book
    public int duration; // ms, the sum of the durations known so far
    public int speed; // steps of 5 % above normal speed
    public Track track; // the current track, null before the first open and after the end
    public long lastUsed; // AppGlobals.coarseTime() of the last open
    // The listed Episode[]; dropped under memory pressure and listed again when needed.
    public Object cachedData;

    /** Lists the book's audio files as its tracks; null when they can't be read. */
    public abstract Episode[] list();

    /** Audiobooks are kept in author folders: the name of the folder above the book. */
    public String getAuthor() {
        // Example: the folder /sdcard/Books/Author/Title gives the parent /sdcard/Books/Author and
        // the author Author.
        String parent = CoverFallback.parentOf(folder);
        return parent == null ? null : new File(parent).getName();
    }

    /** True when the listing in cachedData no longer matches the files. */
    public boolean isStale() {
        // Subclasses override this; by default a cached listing is kept until cachedData is
        // cleared.
        return false;
    }

    public final Episode[] episodes() {
        Episode[] tracks = (Episode[]) cachedData;
        if (tracks == null || isStale()) {
            tracks = list();
            if (tracks == null) {
                return null;
            }
            cachedData = tracks;
            int start = 0;
            boolean unknown = false;
            for (Episode e : tracks) {
                // Starts are running sums: durations 1000, 2500 and 0 give starts 0, 1000 and
                // 3500, and a book duration of 3500.
                e.start = start;
                start += e.duration;
                // Any track whose kind has flag 64 counts as not yet measured.
                unknown |= Log.hasFlags(e.kind, 64);
            }
            duration = start;
            // Durations that are still unknown are found on the scan thread; message 19 then
            // hands them back to setEpisodes.
            if (unknown) {
                DurationScanHandler.instance.sendNow(3, 0, 0, new Object[] { this, tracks });
            }
        }
        return tracks;
    }

    /**
     * Makes a new engine current for this book at its saved place; it plays at once when play is
     * set. False when the book has no readable tracks.
     */
    public boolean open(boolean play) {
        Episode[] tracks = episodes();
        if (tracks == null || tracks.length == 0) {
            return false;
        }
        Episode episode = null;
        int offset = 0;
        // The saved track is looked up by its file, since a new listing holds new objects.
        if (track instanceof Episode) {
            String savedPath = ((Episode) track).path;
            for (Episode e : tracks) {
                if (e.path.equals(savedPath)) {
                    episode = e;
                    // The offset is the saved track's own position, not one derived from the book
                    // position.
                    offset = track.position;
                    break;
                }
            }
        }
        if (episode == null) {
            // When the saved file is gone, the book position picks the track that holds it and the
            // offset within that track; failing that, playback starts at the beginning of the
            // first track.
            episode = (Episode) Track.findAt(tracks, position);
            if (episode != null) {
                offset = position - episode.start;
            } else {
                episode = tracks[0];
            }
        }
        PlayerService engine = new PlayerService(this, tracks);
        engine.start(episode, offset, play);
        return true;
    }
}
