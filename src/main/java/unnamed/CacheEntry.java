/*
 * Plain record of a cached key and value with its timestamp, size, index and next link.
 */
package unnamed;

public final class CacheEntry {
    public long timestamp;
    public int size;
    public int index;
    public Object key;
    public Object value;
    public Object next;
}
