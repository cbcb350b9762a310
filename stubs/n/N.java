/*
 * Reads file bytes and sizes through /proc/self/fd, and maps address back to a byte array through
 * Robolectric's VMRuntime shadow.
 */
package n;

/**
 * Stands in for the native engine library "n2018020": its plain functions.
 */
public final class N {
    /**
     * Reads count bytes at offset of the file open as fd into the memory at address: 0 on
     * success, -1 when they can't all be read. On the JVM no array has a real address: under
     * Robolectric, VMRuntime.addressOf hands out a key that its shadow maps back to the array
     * (the array's start; callers read into offset 0, as BitmapFactory does).
     */
    public static int fd_read_exact(int fd, long offset, int count, long address) {
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile("/proc/self/fd/" + fd, "r")) {
            Object runtime = dalvik.system.VMRuntime.getRuntime();
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, runtime);
            java.lang.reflect.Method lookup = shadow.getClass().getDeclaredMethod("getObjectForAddress", long.class);
            lookup.setAccessible(true);
            byte[] target = (byte[]) lookup.invoke(shadow, address);
            file.seek(offset);
            file.readFully(target, 0, count);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
    public static int i(int sdk) { return 1; }
    /** Size of the file open as fd (where a seek to its end lands); -1 when it can't be read. */
    public static long lseek64_end(int fd) {
        try {
            return java.nio.file.Files.size(java.nio.file.Paths.get("/proc/self/fd/" + fd));
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
