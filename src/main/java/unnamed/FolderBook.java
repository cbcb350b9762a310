/*
 * Treats a folder as a book whose tracks are its audio files. The sorted file names are cached
 * with the folder's modification time, so list() rereads the directory only when the folder
 * changes. Each instance is added to BookQuery.cache when created and is looked up by normalized
 * path. findNext searches the sibling folders on a background thread and posts any result to
 * MessageHandler. openFile picks the track for a given file before opening the book.
 */
package unnamed;

import java.io.File;
import java.util.Arrays;

/**
 * A folder whose audio files, in name order, are the tracks of a book.
 */
public final class FolderBook extends BookQuery {
    public Object cachedFiles; // String[]: names of the folder's audio files
    public long cacheTime; // the folder's lastModified() when cachedFiles was listed

    public FolderBook(String path) {
        this.path = path;
        this.folder = path;
        this.name = new File(path).getName();
        BookQuery.cache.add(this);
    }

    /** The known book of the folder with this normalized path. */
    public static FolderBook find(String key) {
        ArrayHolder holder = BookQuery.cache;
        synchronized (holder) {
            for (Object item : holder.items) {
                if (item == null) {
                    break;
                }
                FolderBook book = (FolderBook) item;
                if (CoverFallback.normalize(book.path).equals(key)) {
                    return book;
                }
            }
        }
        return null;
    }

    /** A folder changed since its listing, or whose listing was dropped, is listed again. */
    @Override
    public boolean isStale() {
        return cachedFiles == null || cacheTime != new File(path).lastModified();
    }

    @Override
    public Episode[] list() {
        File dir = new File(path);
        String[] names = (String[]) cachedFiles;
        if (isStale()) {
            // The time is read before listing, so a change made during the listing still makes the
            // cache look stale on the next call.
            long modified = dir.lastModified();
            names = dir.list();
            // null when the folder can't be read or no longer exists; openFile then falls back to
            // a one-file book.
            if (names == null) {
                return null;
            }
            FileTypes types = FileTypes.instance;
            int n = 0;
            for (String name : names) {
                if (types.typeOf(name) == 1) {
                    // Audio names are moved to the front of the same array, which is then cut to
                    // their count.
                    names[n++] = name;
                }
            }
            names = Arrays.copyOf(names, n);
            Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
            cachedFiles = names;
            cacheTime = modified;
        }
        // New Episode objects are made on every call, so stored durations and bookmarks are looked
        // up again each time.
        Episode[] episodes = new Episode[names.length];
        for (int i = 0; i < names.length; i++) {
            episodes[i] = new Episode(new File(dir, names[i]));
        }
        return episodes;
    }

    /**
     * On a thread of its own, finds the next folder after this one in its parent (by name) that
     * holds audio files, and hands its book to the engine as the book that follows
     * (MessageHandler 18).
     */
    public final void findNext(PlaybackEngine engine) {
        new Thread(() -> {
            File dir = new File(path);
            File[] dirs = dir.getParentFile() == null ? null : dir.getParentFile().listFiles(File::isDirectory);
            if (dirs == null) {
                return;
            }
            Arrays.sort(dirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            CharBuffer types = new CharBuffer();
            String ownName = dir.getName();
            for (File next : dirs) {
                // Only folders whose names sort after this one, ignoring case, are candidates, so
                // "Part 2" follows "Part 1".
                if (next.getName().compareToIgnoreCase(ownName) <= 0) {
                    continue;
                }
                String[] names = next.list();
                if (names == null) {
                    continue;
                }
                for (String name : names) {
                    // One audio name is enough for a folder to count; subfolders are not searched,
                    // and no message is sent when no folder follows.
                    if (types.classify(name) == 1) {
                        String nextPath = next.getPath();
                        // An existing book for that folder is reused, so its cached listing
                        // carries over.
                        FolderBook book = find(CoverFallback.normalize(nextPath));
                        if (book == null) {
                            book = new FolderBook(nextPath);
                        }
                        MessageHandler.instance.sendNow(18, 0, 0, new Object[] { engine, book });
                        return;
                    }
                }
            }
        }, "FolderBook.findNext").start();
    }

    /**
     * Opens the book at the file with the normalized path key, offset ms into it (-1: at the
     * file's saved place or its start), and plays. A folder that can't be listed plays the file
     * as a book of its own. False when neither can be read.
     */
    public boolean openFile(int offset, long length, String key) {
        Episode[] tracks = episodes();
        if (tracks == null) {
            File file = new File(key);
            return file.canRead() && new FileBook(key, length).open(true);
        }
        for (Episode e : tracks) {
            if (CoverFallback.normalize(e.path).equals(key)) {
                // The track is replaced when an offset is given or a different file is chosen;
                // reopening the current file with -1 keeps its position.
                if (offset >= 0 || track == null || !((Episode) track).path.equals(e.path)) {
                    // An offset of -1 becomes position 0 for a newly chosen file.
                    e.position = Math.max(offset, 0);
                    track = e;
                }
                return open(true);
            }
        }
        return false;
    }
}
