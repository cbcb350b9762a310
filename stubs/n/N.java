package n;

public final class N {
    public static int fd_read_exact(int fd, long offset, int count, long address) { return 0; }
    public static int i(int sdk) { return 1; }
    public static long lseek64_end(int fd) { return 0; }
}
