/*
 * Holds the size of the copy buffer, 64 KiB, that each DownloadTask allocates when it runs.
 */
package unnamed;

/**
 * Size of the buffer a DownloadTask copies through.
 */
public final class DownloadJob {
    public static int bufferSize = 65536;
}
