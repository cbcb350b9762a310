/*
 * Declares the shared holder, at first four empty slots, in which folder books are kept.
 */
package unnamed;

/**
 * A book found by listing a folder; its cover is the folder's picture. The books of this kind
 * are kept in cache.
 */
public abstract class BookQuery extends Folder {
    public static final ArrayHolder cache = new ArrayHolder(new FolderBook[4]);
}
