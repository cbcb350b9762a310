/*
 * Passes the path to PlaybackEngine.openFile as a File, with -1 as the offset argument.
 */
package unnamed;

import android.view.View;

import java.io.File;

/**
 * Opens a chosen file or folder as a book.
 */
public final class FileOpener {
    public static void open(View view, String path) {
        PlaybackEngine.openFile(view, new File(path), -1);
    }
}
