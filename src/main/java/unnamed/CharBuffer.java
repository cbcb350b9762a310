/*
 * Classifies file names as audio or not by matching their extension against a fixed table. It uses
 * per-instance scratch fields, so one instance serves one thread at a time.
 */
package unnamed;

/**
 * Scratch characters for one thread, and the table of file extensions it classifies names by.
 */
public final class CharBuffer {
    public static final CharBuffer instance = new CharBuffer(); // for the main thread
    // Rows of a type (1 = audio) followed by a lower-case extension; 23 rows.
    public static final Object lookupTable = table(
            "mp3", "m4a", "m4b", "aac", "ogg", "oga", "opus", "flac", "wav", "wma", "mka", "mp4",
            "ape", "ac3", "amr", "awb", "mp2", "mpc", "wv", "tta", "aif", "aiff", "3gp");

    public final char[] chars = new char[8];
    public int length;
    public int type; // the result of ArrayBuilder.lookup

    private static Object table(String... extensions) {
        char[][] rows = new char[extensions.length][];
        for (int i = 0; i < rows.length; i++) {
            // The leading char \1 is the type stored in each row.
            rows[i] = ('\1' + extensions[i]).toCharArray();
        }
        return rows;
    }

    /** The type of a file name by its extension: 1 audio, 0 anything else. */
    public final int classify(String name) {
        int dot = name.lastIndexOf('.');
        int length = name.length() - dot - 1;
        // Example: "Part 1.MP3" gives length 3 and type 1; "notes", "x." or an extension longer
        // than 8 chars gives 0.
        if (dot < 0 || length == 0 || length > chars.length) {
            return 0;
        }
        name.getChars(dot + 1, name.length(), chars, 0);
        this.length = length;
        ArrayBuilder.lookup(lookupTable, 23, chars, this);
        return type;
    }
}
