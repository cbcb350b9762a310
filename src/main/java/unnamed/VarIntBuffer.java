/*
 * Growable byte buffer with one cursor, position, for writing and reading a compact binary format:
 * ints and longs as 7-bit groups, low group first, with the high bit marking the final byte;
 * length-prefixed byte arrays and strings; and little-endian 16-bit values. reserve grows the
 * array for every write, readFile loads a file into it, and writeFile stores a byte range with an
 * fsync. readFile leaves position at the end of the data, so a caller resets it before reading.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class VarIntBuffer {
    public byte[] buffer;
    public int position;
    public int capacity;

    /**
     * With initialSize 0 the buffer stays null and capacity 0, so the first reserve allocates it.
     */
    public VarIntBuffer(int initialSize) {
        if (initialSize != 0) {
            this.buffer = new byte[initialSize];
            this.capacity = initialSize;
        }
    }

    /**
     * Returns true only when the write succeeded and opening, syncing and closing all completed;
     * sync runs even after a failed write, and any thrown failure makes the result false.
     */
    public static boolean writeFile(File file, byte[] data, int size) {
        boolean success;
        try {
            FileOutputStream stream = new FileOutputStream(file);
            try {
                try {
                    stream.write(data, 0, size);
                    success = true;
                } catch (IOException e) {
                    success = false;
                }
                stream.getFD().sync();
            } catch (Throwable error) {
                try {
                    stream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
            stream.close();
        } catch (Throwable ignored) {
            success = false;
        }
        return success;
    }

    public final void writeByte(byte value) {
        reserve(1)[position++] = value;
    }

    /**
     * null and an empty array both encode as length 0, which readString turns back into null.
     */
    public final void writeBytes(byte[] data) {
        if (data != null) {
            int size = data.length;
            writeVarInt(size);
            byte[] buf = reserve(size);
            int pos = position;
            System.arraycopy(data, 0, buf, pos, size);
            position = pos + size;
        } else {
            writeVarInt(0);
        }
    }

    /**
     * Stores 7 bits per byte, low bits first, setting the high bit only on the last byte; the
     * shift is unsigned, so negatives take 5 bytes. For example, 300 gives 0x2C then 0x82.
     */
    public final void writeVarInt(int value) {
        byte[] buf = reserve(5);
        int pos = position;
        boolean done = false;
        while (!done) {
            int b = value & 0x7F;
            if (value != (value & 0x7F)) {
                done = false;
            } else {
                done = true;
            }
            if (done) {
                b |= 0x80; // mark the last byte
            } else {
                value >>>= 7;
            }
            buf[pos++] = (byte) b;
        }
        position = pos;
    }
    /**
     * Compares the whole long with its low 7 bits, so any value outside 0..127, negatives
     * included, needs more bytes, up to 10.
     */
    public final void writeVarLong(long value) {
        byte[] buf = reserve(10);
        int pos = position;
        boolean done = false;
        while (!done) {
            int b = (int)(value & 0x7F);
            if (value != b) {
                done = false;
            } else {
                done = true;
            }
            if (done) {
                b |= 0x80; // mark the last byte
            } else {
                value >>>= 7;
            }
            buf[pos++] = (byte) b;
        }
        position = pos;
    }

    /**
     * Returns the backing array with room for size bytes past position, reallocating when needed:
     * to 4000 bytes, or to end + 4000 once end reaches 4000, so position 3990 with size 20 gives
     * end 4010 and capacity 8010. Only bytes before position are copied, and callers must use the
     * returned array since buffer may have changed.
     */
    public final byte[] reserve(int size) {
        int end = position + size;
        int capacity = this.capacity;
        byte[] data = buffer;
        if (end > capacity) {
            if (end >= 4000) {
                capacity = end + 4000;
            } else {
                capacity = 4000;
            }
            byte[] newData = new byte[capacity];
            if (position != 0) {
                System.arraycopy(data, 0, newData, 0, position);
            }
            this.capacity = capacity;
            this.buffer = newData;
            data = newData;
        }
        return data;
    }

    public final void readShorts(int[] dest, int count) {
        byte[] data = buffer;
        int pos = position;
        for (int i = 0; i < count; i++) {
            int index = pos + 1;
            // Little-endian 16-bit: the low byte is unsigned and the high byte signed, so results
            // are sign-extended and 0xFF 0xFF reads as -1.
            dest[i] = ((data[pos] & 0xFF)) | (data[index] << 8);
            pos = index + 1;
        }
        position = pos;
    }

    public final String readString() {
        int len = readVarInt();
        // Length 0 stands for null, as written by writeBytes; other lengths are decoded with
        // AppGlobals.charset.
        if (len == 0) return null;
        int pos = position;
        String result = new String(buffer, pos, len, AppGlobals.charset);
        position = pos + len;
        return result;
    }

    /**
     * Reverses writeVarInt: bytes are read until one with the high bit set, each adding its low 7
     * bits at the next shift. For 0x2C 0x82, 44 plus 2 << 7 gives 300.
     */
    public final int readVarInt() {
        byte[] data = buffer;
        int pos = position;
        int shift = 0;
        int result = 0;
        boolean done;
        do {
            int byteValue = data[pos] & 0xFF;
            int end = pos + 1;
            boolean isLast;
            if ((byteValue & 0x80) == 0x80) {
                isLast = true;
            } else {
                isLast = false;
            }
            int add = (byteValue & 0x7f) << shift;
            result |= add;
            shift += 7;
            done = isLast;
            pos = end;
        } while (!done);
        position = pos;
        return result;
    }

    /**
     * Same decoding as readVarInt with a long accumulator, for values from writeVarLong.
     */
    public final long readVarLong() {
        byte[] data = buffer;
        int pos = position;
        int shift = 0;
        long result = 0L;
        boolean done;
        do {
            int byteValue = data[pos] & 0xFF;
            int end = pos + 1;
            boolean isLast;
            if ((byteValue & 0x80) == 0x80) {
                isLast = true;
            } else {
                isLast = false;
            }
            long add = ((long) (byteValue & 0x7f)) << shift;
            result |= add;
            shift += 7;
            done = isLast;
            pos = end;
        } while (!done);
        position = pos;
        return result;
    }

    /**
     * Loads the whole file into the buffer from offset 0 and returns true only when all bytes were
     * read. Files shorter than minSize or longer than 33554432 bytes are refused, and a failure to
     * open or read gives false.
     */
    public final boolean readFile(File file, int minSize) {
        long length = file.length();
        if (length < minSize || length > 33554432L) {
            return false;
        }
        int size = (int) length;
        boolean success = false;
        try {
            FileInputStream stream = new FileInputStream(file);
            try {
                // Position 0 makes reserve size the buffer for the file alone and copy none of the
                // old contents.
                this.position = 0;
                byte[] data = reserve(size);
                int totalRead = 0;
                while (true) {
                    int remaining = size - totalRead;
                    int read;
                    try {
                        read = stream.read(data, totalRead, remaining);
                    } catch (IOException e) {
                        break;
                    }
                    if (read < 0) {
                        break;
                    }
                    totalRead += read;
                    if (size == totalRead) {
                        success = true;
                        break;
                    }
                }
                // the position covers the whole file size even after a short read
                position = size;
            } catch (Throwable error) {
                try {
                    stream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
            stream.close();
        } catch (Throwable ignored) {
        }
        return success;
    }
}
