/*
 * Its constructor only clears the controller's lastCoverSource, so the next cover lookup starts
 * from nothing.
 */
package unnamed;

/**
 * Made for each new engine: the covers scaled for the previous one are dropped, so the
 * notification, widgets and session decode the new book's cover afresh (a book opened again may
 * have a new picture).
 */
public final class BitmapScaler {
    public BitmapScaler(PlaybackEngine engine, Book book) {
        MediaSessionController.instance.lastCoverSource = null;
    }
}
