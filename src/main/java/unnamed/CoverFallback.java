/*
 * Small path and storage helpers used when finding covers and looking up books.
 */
package unnamed;

import android.os.storage.StorageVolume;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CoverFallback {
    /** The cover of a book whose track has none: its folder's picture (CoverLoader.find). */
    public static CoverLoader resolve(String folder, TextBuilder textBuilder, CharBuffer names, BitmapCache buffer) {
        return CoverLoader.find(buffer, folder);
    }

    /** The device's storage volumes, the primary first. */
    public static List<StorageVolume> storageVolumes() {
        return AppGlobals.storageManager.getStorageVolumes();
    }

    /**
     * The spelling under which books are looked up: the canonical path, so links such as
     * /sdcard name the same folder as their target. The path itself when it can't be resolved.
     */
    public static String normalize(String path) {
        try {
            // A path through a symbolic link resolves to its target's path; an IOException leaves
            // the input unchanged.
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return path;
        }
    }

    /** The folder part of a path ("/" for a top-level entry), null when it has none. */
    public static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        // Examples: /a/b gives /a, /a gives /, and a name without a slash gives null.
        return slash == 0 ? "/" : path.substring(0, slash);
    }
}
