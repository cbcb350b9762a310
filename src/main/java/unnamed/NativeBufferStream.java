/*
 * Reads a window of an open file descriptor as an InputStream and is built to pair with
 * decodeOptions. Every read goes straight to the file through n.N.fd_read_exact into one 32 KB
 * non-movable array. That array is also the decoder's inTempStorage, and callers must read into
 * that same array. position counts bytes from baseOffset, limit ends the window, and mark and
 * reset just move position.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.os.Build;

import dalvik.system.VMRuntime;

import java.io.IOException;
import java.io.InputStream;

public final class NativeBufferStream extends InputStream {

    /**
     * Native address of buffer. It stays valid because the array is non-movable, so the collector
     * cannot relocate it.
     */
    public final long bufferAddress;

    public final byte[] buffer;
    public final BitmapFactory.Options decodeOptions;

    public long baseOffset;
    public int position;
    public int markPos;
    /**
     * fd and baseOffset pick the file region and limit is its length in bytes. position and
     * markPos are offsets inside that region, and the caller sets them all before reading.
     */
    public int limit;
    public int fd;


    public NativeBufferStream() {
        VMRuntime runtime = AppGlobals.vmRuntime;
        buffer = (byte[]) runtime.newNonMovableArray(byte.class, 32768);
        bufferAddress = runtime.addressOf(buffer);
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Decoded bitmaps are requested in sRGB where the API exists, from API 26.
            options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        }
        options.inTempStorage = buffer;
        decodeOptions = options;
    }

    @Override
    public void mark(int readAheadLimit) {
        // readAheadLimit is ignored: rewinding only resets position, and the data is read again
        // from the file.
        markPos = position;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public int read() {
        Log.fail(24);
        return 0;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Only the stream's own non-movable buffer can be filled natively.
        if (b != buffer) {
            throw new IOException();
        }
        int p = this.position;
        int remaining = limit - p;
        // -1 marks the end at limit. Reads start at file offset baseOffset + position through
        // descriptor fd.
        if (remaining == 0) {
            return -1;
        }
        int count = Math.min(len, remaining);
        int valid = 0;
        // off must lie inside the array and off + count must fit. The report packs off in the low
        // bits and count shifted left by 16; for example, off 16 and count 512 give 0x2000010.
        if (off >= 0 && off < b.length && b.length - count >= off) {
            valid = 1;
        }
        if (valid == 0) {
            Log.reportError(24, off | (count << 16));
        }
        long fileOffset = baseOffset + p;
        // A non-zero native result becomes an IOException, and position is left unchanged.
        int errorRes = n.N.fd_read_exact(fd, fileOffset, count, bufferAddress + off);
        if (errorRes != 0) {
            throw new IOException();
        }
        this.position = p + count;
        return count;
    }

    @Override
    public void reset() {
        position = Math.max(0, markPos);
    }

    @Override
    public long skip(long n) {
        // Skips at most what remains. For example, limit 100, position 90 and n 50 move position
        // to 100 and return 10.
        int count = (int) Math.min(limit - position, n);
        position += count;
        return count;
    }

    @Override
    public int available() {
        return limit - position;
    }
}
