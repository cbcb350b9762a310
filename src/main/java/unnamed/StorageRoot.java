/*
 * Builds, caches and searches the list of storage roots. loadRoots puts the primary storage first
 * and the filesystem root "/" second, then the other volumes, skipping those without a directory
 * from Android R on and unmounted ones before it, and drops labels shaped like volume ids. The
 * array is built once and kept in the static roots. findRootFor returns the longest root prefixing
 * a path together with the remainder, and getDisplayName picks the name shown for a root.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageVolume;
import android.util.Pair;

import java.io.File;
import java.util.List;

import mdmt.sabp.free.R;

public final class StorageRoot {
    public static volatile StorageRoot[] roots;
    public final boolean primary;
    public final boolean singleLetter;
    public final String path;
    public final String label;
    public final StorageVolume volume;

    public StorageRoot(boolean primary, String path, String label, StorageVolume volume) {
        this.path = path;
        this.primary = primary;
        // True for the "/" root, whose path already ends in the separator, so findRootFor skips no
        // extra character and getDisplayName shows "/".
        this.singleLetter = path.length() == 1;
        this.label = label;
        this.volume = volume;
    }

    /**
     * Picks the longest root path that prefixes path and returns it with the rest; "/" prefixes
     * any absolute path, so such paths always find a root.
     */
    public static Pair findRootFor(String path) {
        StorageRoot[] roots = loadRoots();
        StorageRoot result = null;
        for (StorageRoot root : roots) {
            String rootPath = root.path;
            if (path.startsWith(rootPath) && (result == null || result.path.length() < rootPath.length())) {
                result = root;
            }
        }
        String result_path = result.path;
        // Example: root "/storage/emulated/0" and path "/storage/emulated/0/Books/a.mp3" give
        // "Books/a.mp3". The root "/" already ends in the separator.
        String relativePath = result_path.equals(path) ? "" : path.substring(result_path.length() + (result.singleLetter ? 0 : 1));
        return new Pair(result, relativePath);
    }

    public static StorageRoot[] loadRoots() {
        StorageRoot[] cached = roots;
        if (cached != null) return cached;

        List volumes = CoverFallback.storageVolumes();
        int sdk = Build.VERSION.SDK_INT;
        int count = volumes.size();
        // From M the primary is the first listed volume, so primary, "/" and the remaining volumes
        // fit in count + 1; before M the primary is added separately and all count volumes are
        // scanned, needing one more slot.
        int cap = count + 1;
        if (sdk < Build.VERSION_CODES.M) cap++;

        int primaryIndex;
        String primaryPath;
        StorageVolume primaryVol;

        ArrayBuilder builder = new ArrayBuilder(StorageRoot.class, cap);

        if (sdk >= Build.VERSION_CODES.M) {
            // From Android R with an empty volume list the primary comes from the storage manager;
            // otherwise the first listed volume is taken as primary.
            StorageVolume primary = count != 0 || sdk < Build.VERSION_CODES.R
                    ? (StorageVolume) volumes.get(0)
                    : AppGlobals.storageManager.getPrimaryStorageVolume();
            if (!primary.isPrimary()) Log.reportError(new Error(), 1, primary.toString());
            primaryPath = sdk >= Build.VERSION_CODES.R ? Environment.getExternalStorageDirectory().getPath() : Log.pathOf(primary);
            primaryIndex = 1;
            primaryVol = primary;
        } else {
            primaryPath = Environment.getExternalStorageDirectory().getPath();
            primaryIndex = 0;
            primaryVol = null;
        }

        builder.add(new StorageRoot(true, primaryPath, null, primaryVol));
        builder.add(new StorageRoot(false, "/", null, null));

        for (int i = primaryIndex; i < count; i++) {
            StorageVolume sv = (StorageVolume) volumes.get(i);
            String path;
            if (sdk >= Build.VERSION_CODES.R) {
                File dir = sv.getDirectory();
                if (dir == null) {
                    continue;
                }
                path = dir.getPath();
            } else {
                path = sv.getPath();
            }
            if (path == null) Log.reportError(new Error(), 1, sv.toString());

            // Before R, unmounted volumes are skipped, and before M also the volume whose path
            // equals the primary already added.
            if (sdk < Build.VERSION_CODES.R) {
                String state = sv.getState();
                boolean mounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                if (!mounted || (sdk < Build.VERSION_CODES.M && primaryPath.equals(path))) {
                    continue;
                }
            }

            String label = sv.getUserLabel();
            if (label != null && label.length() != 0) {
                int len = label.length();
                // A label of four uppercase hex digits, a dash and four more, such as "1A2B-3C4D",
                // is dropped; lowercase letters or any other shape keep the label.
                if (len == 9 && label.charAt(4) == '-') {
                    // a label shaped like a volume id (XXXX-XXXX) is not shown
                    boolean looksLikeId = true;
                    for (int j = 0; j < len; j++) {
                        if (j == 4) continue;
                        char ch = label.charAt(j);
                        boolean hexLetter = (ch >= 'A' && ch <= 'F');
                        boolean digit = (ch >= '0' && ch <= '9');
                        if (!digit && !hexLetter) {
                            looksLikeId = false;
                            break;
                        }
                    }
                    if (looksLikeId) {
                        label = null;
                    }
                }
            } else {
                // An empty label becomes null, so getDisplayName falls back to the generic
                // external storage name.
                label = null;
            }
            builder.add(new StorageRoot(false, path, label, sv));
        }

        StorageRoot[] result = (StorageRoot[]) builder.build();
        roots = result;
        return result;
    }

    /**
     * Name priority: main storage for the primary, "/" for the root, then the volume label, then
     * the generic external storage string.
     */
    public final String getDisplayName() {
        Resources res = AppGlobals.resources;
        if (this.primary) {
            return res.getString(R.string.main_storage);
        }
        if (this.singleLetter) {
            return "/";
        }
        if (this.label != null) {
            return this.label;
        }
        return res.getString(R.string.external_storage);
    }
}
