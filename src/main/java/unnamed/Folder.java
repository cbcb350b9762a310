/*
 * setEpisodes lays the episodes end to end and sets the book's total duration. It then recomputes
 * the book position from the current track before notifying the UI and the media session.
 */
package unnamed;

/**
 * A book of audio files on the device. Its single-file books are kept in cache.
 */
public abstract class Folder extends Book {
    public static final ArrayHolder cache = new ArrayHolder(new FileBook[4]);

    /**
     * Takes the episodes back with their durations found (MessageHandler 19); the media session's
     * metadata then shows the current track's.
     */
    public final void setEpisodes(Episode[] episodes) {
        cachedData = episodes;
        int start = 0;
        for (Episode e : episodes) {
            e.start = start;
            // For example, durations 100 and 250 give starts of 0 and 100 and a total of 350.
            start += e.duration;
        }
        duration = start;
        Track current = track;
        if (current != null) {
            position = current.start + current.position;
        }
        UiEvents.post(19, this);
        MediaSessionController.refresh();
    }
}
