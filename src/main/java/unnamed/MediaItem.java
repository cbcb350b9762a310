package unnamed;

/**
 * What the media session shows: a book or one of its items.
 */
public abstract class MediaItem {
}
