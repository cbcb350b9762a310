/*
 * Holds an item's name, length, position and kind, and derives a display title by cutting the name
 * at its last dot.
 */
package unnamed;

/**
 * An item with a length: a track of a book, or an entry of a file listing.
 */
public class MediaSource2 extends MediaItem {
    public String name;
    public int duration; // ms, 0 while unknown
    public int position; // ms within the item
    // Low four bits: 0 folder, 1 audio file; 5 a file entry of the duration cache. 64 marks a
    // track whose duration is still to be found.
    public int kind;
    public Credit[] credits;

    /** The name without its file extension. */
    public String getTitle() {
        String name = this.name;
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole: ".hidden" stays as it is, while
        // "ch1.mp3" gives "ch1".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
