/*
 * Opens the current cover file read-only for other apps that hold its content Uri. Any other path
 * fails as not found, and so does every path while no media session controller exists.
 */
package mdmt.sabp.free;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.BaseProvider;
import unnamed.MediaSessionController;

/**
 * Serves the playing book's cover picture (authority mdmt.sabp.free.FP) to the media session's
 * readers, under the Uri that Links.makeUri gives for its path.
 */
public final class CoverProvider extends BaseProvider {
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the current cover is served, so that other apps can't read any file through it.
        String path = uri.getPath();
        MediaSessionController controller = MediaSessionController.instance;
        // The Uri's path must equal the controller's lastCoverPath exactly, so a path that names
        // the same file by another spelling is refused too.
        if (controller == null || path == null || !path.equals(controller.lastCoverPath)) {
            throw new FileNotFoundException(path);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
