/*
 * Keeps the most recent int values in insertion order, at most capacity of them. push appends,
 * growing the array as needed and dropping the oldest values from the front once full, and remove
 * deletes the first equal value by shifting later ones down. Only the first size slots of items
 * hold data.
 */
package unnamed;

public final class IntRingBuffer {
    public int size;
    public int[] items;
    public final int capacity;

    public IntRingBuffer(int initialBufferSize, int capacity) {
        items = new int[initialBufferSize];
        this.capacity = capacity;
    }

    public final void push(int value) {
        int s = size;
        int[] data = items;
        int arrayLength = data.length;
        int newLength = s + 1;

        if (newLength > arrayLength) {
            int cap = capacity;
            int[] newData;
            if (newLength > cap) {
                // Exceed capacity: drop the oldest values
                if (arrayLength == cap) {
                    newData = data;
                } else {
                    newData = new int[cap];
                }
                // Full at capacity: with capacity 512 and 512 values stored, pushing one more
                // shifts values 1..511 down to 0..510, and the new value lands at index 511.
                int removeFromFront = newLength - cap;
                int keep = s - removeFromFront;
                if (keep > 0) {
                    System.arraycopy(data, removeFromFront, data, 0, keep);
                }
                size = keep;

            } else {
                // Grows to twice the needed length but never past capacity, so 64 full slots plus
                // one push give 130 slots.
                int newSize = newLength * 2;
                if (newSize > cap) newSize = cap;
                newData = new int[newSize];
                System.arraycopy(data, 0, newData, 0, s);
            }
            data = newData;
            items = newData;
        }
        data[size++] = value;
    }

    public final void remove(int value) {
        int[] items = this.items;
        int s = size;
        for (int i = 0; i < s; i++) {
            if (items[i] == value) {
                System.arraycopy(items, i + 1, items, i, s - i - 1);
                size = s - 1;
                return;
            }
        }
    }
}
