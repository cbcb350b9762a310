/*
 * Delegates to one shared CharBuffer; FolderBook's background search creates its own CharBuffer
 * instead of using this instance.
 */
package unnamed;

/**
 * Classifies paths by their extension for the main thread's file handling.
 */
public final class FileTypes {
    public static final FileTypes instance = new FileTypes();

    public final CharBuffer buffer = new CharBuffer();

    /** 1 for an audio file, 0 otherwise. */
    public final int typeOf(String path) {
        return buffer.classify(path);
    }
}
