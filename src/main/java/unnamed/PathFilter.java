/*
 * Scans a path once, splitting it at slashes, and rejects relative paths and any segment that is
 * empty, "." or "..".
 */
package unnamed;

/**
 * The rule for paths handed to the player: absolute, with no empty, "." or ".." segment.
 */
public final class PathFilter {
    /** Checks the first length chars of path. */
    public static boolean isAllowed(String path, int length) {
        if (length == 0 || path.charAt(0) != '/') {
            return false;
        }
        int segmentStart = 1;
        for (int i = 1; i <= length; i++) {
            if (i == length || path.charAt(i) == '/') {
                int n = i - segmentStart;
                // "/" alone is allowed; elsewhere a segment may not be empty, "." or "..".
                if (n == 0 ? length != 1 : n <= 2 && path.startsWith(n == 1 ? "." : "..", segmentStart)) {
                    return false;
                }
                segmentStart = i + 1;
            }
        }
        return true;
    }
}
