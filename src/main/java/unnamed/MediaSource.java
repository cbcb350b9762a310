/*
 * Opens a path in the native engine and wraps the handle it returns; a zero handle means the open
 * failed and gives null.
 */
package unnamed;

/**
 * A file opened in the native engine for probing: handle is the engine's, location where the
 * media starts in the file.
 */
public final class MediaSource {
    public long handle;
    public long location;

    /** Null when the file can't be opened. The buffer is the scan thread's scratch memory. */
    public static MediaSource open(BitmapCache buffer, String path) {
        long handle = MediaNative.instance.ffmpeg_open(path);
        if (handle == 0) {
            return null;
        }
        MediaSource source = new MediaSource();
        source.handle = handle;
        return source;
    }
}
