/*
 * Picks a cover picture for a file or folder by checking the first bytes of candidate files,
 * preferring names that start with cover or folder. find walks a folder's sorted listing and asks
 * picture to test each image-named file, which reads the file's header into the caller's buffer.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * A cover picture found on disk: a JPEG or PNG file. Log.decode reads it, and its source's path
 * is what the cover provider serves.
 */
public final class CoverLoader {
    public Source source;

    public static final class Source {
        public String path;
    }

    /**
     * The cover at path: the file itself when it is a picture, judged by its first bytes (read
     * into the buffer); for a folder its picture, one named cover... or folder... (any case)
     * first, else the first other JPEG or PNG file in name order. Null for anything else, such as
     * an audio file or a folder without pictures.
     */
    public static CoverLoader find(BitmapCache buffer, String path) {
        if (path == null) {
            return null;
        }
        // File.list gives null for a path that is not a readable folder, and that path is then
        // tested as a picture file itself.
        String[] names = new File(path).list();
        if (names == null) {
            return picture(buffer, path);
        }
        // The default String order puts capitals first, so Back.jpg comes before a.jpg.
        Arrays.sort(names);
        CoverLoader first = null;
        for (String name : names) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg") && !lower.endsWith(".png")) {
                continue;
            }
            CoverLoader loader = picture(buffer, path + '/' + name);
            // A cover- or folder-named file whose bytes are not JPEG or PNG is skipped, not
            // returned.
            if (loader != null && (lower.startsWith("cover") || lower.startsWith("folder"))) {
                return loader;
            }
            if (first == null) {
                first = loader;
            }
        }
        return first;
    }

    public static CoverLoader picture(BitmapCache buffer, String path) {
        // The buffer's array is overwritten and must hold at least 4 bytes.
        byte[] head = buffer.data;
        int count;
        try (FileInputStream in = new FileInputStream(path)) {
            count = in.read(head, 0, 4);
        } catch (IOException e) {
            return null;
        }
        boolean jpeg = count >= 2 && head[0] == (byte) 0xFF && head[1] == (byte) 0xD8;
        boolean png = count == 4 && head[0] == (byte) 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G';
        if (!jpeg && !png) {
            return null;
        }
        CoverLoader loader = new CoverLoader();
        loader.source = new Source();
        loader.source.path = path;
        return loader;
    }
}
