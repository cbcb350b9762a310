/*
 * A byte store in which size, not the array length, marks the valid bytes; Credit.openExport
 * replaces data outright with an array of exact length.
 */
package unnamed;

/**
 * A byte buffer: data holds size bytes that count (a picture's head, a file to write, a path).
 */
public final class BitmapCache {
    // Shared empty array and the byte offset of element 0 in a byte[], set by AppGlobals.init.
    public static byte[] emptyBuffer;
    public static int byteArrayOffset;

    public byte[] data;
    public int size;

    public BitmapCache(int capacity, int size) {
        this.data = new byte[capacity];
        this.size = size;
    }
}
