/*
 * A piece of a book's timeline with its own sorted bookmarks array, which is rebuilt as a new
 * array on every add or remove and announced as UI event 2. Bookmarks are keyed by whole seconds,
 * so two positions in the same second share one.
 */
package unnamed;


/**
 * A part of a book's timeline: it starts at start ms of the book and lasts duration ms.
 */
public class Track extends MediaSource2 {
    public int start;

    /** The track that plays at the given book position, null when none covers it. */
    public static Track findAt(Track[] tracks, int bookPos) {
        for (Track track : tracks) {
            if (bookPos >= track.start && bookPos < track.start + track.duration) {
                return track;
            }
        }
        return null;
    }

    // Bookmarks, sorted by position, null while there are none. They are also the track's
    // credits, which the media session lists under the track.
    public Credit[] bookmarks;

    /** A new bookmark at the whole second of ms; null when that second has one already. */
    public final Credit createBookmark(int ms) {
        Credit c = new Credit(ms / 1000, this);
        Credit[] old = bookmarks;
        int n = old == null ? 0 : old.length;
        // A negative search result holds the insertion slot as -slot - 1; a null array gives -1,
        // which is slot 0.
        int i = old == null ? -1 : ArrayHolder.search(old, n, c, c);
        if (i >= 0) return null;
        // E.g. with three bookmarks and a result of -2, the new one goes to slot 1: old[0] stays,
        // and old[1] and old[2] move to a[2] and a[3].
        i = -i - 1;
        Credit[] a = new Credit[n + 1];
        if (n != 0) {
            System.arraycopy(old, 0, a, 0, i);
            System.arraycopy(old, i, a, i + 1, n - i);
        }
        a[i] = c;
        // A new array replaces the old one, so code still holding the old array keeps a consistent
        // copy.
        bookmarks = a;
        c.refresh();
        UiEvents.post(2, c);
        return c;
    }

    public final void removeBookmark(Credit c) {
        Credit[] old = bookmarks;
        int i = ArrayHolder.search(old, old.length, c, c);
        if (i < 0) return;
        Credit[] a = null;
        // Removing the last bookmark leaves null, not an empty array.
        if (old.length > 1) {
            a = new Credit[old.length - 1];
            System.arraycopy(old, 0, a, 0, i);
            System.arraycopy(old, i + 1, a, i, a.length - i);
        }
        bookmarks = a;
        c.refresh();
        UiEvents.post(2, c);
    }

    /** The bookmark at the whole second of ms, or null. */
    public final Credit entryAt(int ms) {
        Credit[] a = bookmarks;
        if (a == null) return null;
        // A probe Credit for the same second is looked up, so ms 12300 and 12900 both find the
        // bookmark made at 12000.
        Credit c = new Credit(ms / 1000, this);
        int i = ArrayHolder.search(a, a.length, c, c);
        return i >= 0 ? a[i] : null;
    }
}
