/*
 * Keeps a null-terminated list that grows in place, plus a helper for binary search over a sorted
 * prefix.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A growing array whose used part ends at the first null. Users lock the holder.
 */
public final class ArrayHolder {
    public Object[] items;

    public ArrayHolder(Object[] items) {
        this.items = items;
    }

    public final synchronized void add(Object item) {
        Object[] items = this.items;
        int n = 0;
        // The scan is linear, so each add costs the number of items already held.
        while (n < items.length && items[n] != null) {
            n++;
        }
        // A full array of 4 grows to 9, which leaves 5 null slots, so the list still ends at the
        // first null.
        if (n == items.length) {
            // The copy keeps the element type, so readers can cast the array.
            items = this.items = Arrays.copyOf(items, n * 2 + 1);
        }
        items[n] = item;
    }

    /**
     * Binary search of key among the first count items, which comparator (a Comparator) keeps
     * sorted. The index, or -(insertion point) - 1 when absent.
     */
    @SuppressWarnings("unchecked")
    public static int search(Object[] items, int count, Object key, Object comparator) {
        return Arrays.binarySearch(items, 0, count, key, (Comparator<Object>) comparator);
    }
}
