/*
 * Grows a typed array as items are appended and trims it to size on build. Also holds the
 * extension lookup that CharBuffer.classify uses to type a file name.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Collects items into an array of a given element type.
 */
public final class ArrayBuilder {
    public Object[] items;
    public int count;

    public ArrayBuilder(Class<?> type, int capacity) {
        // Array.newInstance makes an array of the real element type, so the built result can be
        // cast to, say, Episode[]; Arrays.copyOf keeps that type when the array grows.
        items = (Object[]) Array.newInstance(type, capacity);
    }

    public final void add(Object item) {
        if (count == items.length) {
            // Capacity becomes 2n+1, so a builder made with capacity 0 grows to 1, then 3, then 7.
            items = Arrays.copyOf(items, count * 2 + 1);
        }
        items[count++] = item;
    }

    /** The items added, in an array of exactly their number. */
    public final Object[] build() {
        // The backing array itself is returned when it is exactly full; otherwise a trimmed copy
        // is returned.
        return count == items.length ? items : Arrays.copyOf(items, count);
    }

    /**
     * Finds the first buffer.length chars of key, in lower case, among the first count entries of
     * table (CharBuffer.lookupTable: extensions and their types) and puts the type found, or 0,
     * in buffer.type.
     */
    public static void lookup(Object table, int count, char[] key, CharBuffer buffer) {
        Object[] rows = (Object[]) table;
        int length = buffer.length;
        buffer.type = 0;
        search:
        for (int i = 0; i < count && i < rows.length; i++) {
            char[] entry = (char[]) rows[i];
            // An entry is its type followed by the extension's letters.
            if (entry.length - 1 != length) {
                continue;
            }
            for (int j = 0; j < length; j++) {
                if (Character.toLowerCase(key[j]) != entry[j + 1]) {
                    continue search;
                }
            }
            buffer.type = entry[0];
            return;
        }
    }
}
