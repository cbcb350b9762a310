/*
 * Represents a single audio file as a book. Each one is added to Folder.cache when created, so
 * find can return the same object for the same normalized path and size. Listing gives one Episode
 * for the file, or null when the file can't be read.
 */
package unnamed;

import java.io.File;

/**
 * A book that is one audio file.
 */
public final class FileBook extends Folder {
    public long size;

    public FileBook(String path, long size) {
        this.path = path;
        this.size = size;
        this.name = new File(path).getName();
        this.folder = CoverFallback.parentOf(path);
        Folder.cache.add(this);
    }

    /** The known book of the file with this normalized path and size. */
    public static FileBook find(String key, long size) {
        ArrayHolder holder = Folder.cache;
        synchronized (holder) {
            for (Object item : holder.items) {
                // The scan stops at the first empty slot and treats it as the end of the stored
                // books.
                if (item == null) {
                    break;
                }
                FileBook book = (FileBook) item;
                if (book.size == size && CoverFallback.normalize(book.path).equals(key)) {
                    return book;
                }
            }
        }
        return null;
    }

    @Override
    public Episode[] list() {
        File file = new File(path);
        return file.canRead() ? new Episode[] { new Episode(file) } : null;
    }
}
