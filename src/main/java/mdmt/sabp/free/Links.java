/*
 * Builds content Uris from an authority and a file path; the cover provider later reads the path
 * back with Uri.getPath.
 */
package mdmt.sabp.free;

import android.net.Uri;

/**
 * Content Uris of the app's providers.
 */
public final class Links {
    /** content://authority/path: the cover provider serves the file at path. */
    public static Uri makeUri(String authority, String path) {
        return new Uri.Builder().scheme("content").authority(authority).path(path).build();
    }
}
