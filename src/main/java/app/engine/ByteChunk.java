package app.engine;

import java.util.Arrays;

/**
 * Holds a copy of one length-prefixed chunk cut out of a larger buffer.
 */
public class ByteChunk {
    public byte[] data;

    // The first byte of a chunk holds its own length.
    public ByteChunk(final byte[] bytes, int offset) {
        // A length byte above 127 is negative and gives a bad range.
        this.data = Arrays.copyOfRange(bytes, offset, bytes[offset] + offset);
    }

    /**
     * Unsigned read; offsets past the end give 0 instead of throwing.
     */
    public int readByte(int i) {
        if (i >= data.length) {
            return 0;
        }
        return data[i] & 255;
    }

    // Little-endian unsigned 16-bit value.
    public int readShort(int i) {
        int n = i + 1;
        if (n >= data.length) {
            return 0;
        }
        // Bytes 0x34, 0x12 give 0x1234.
        return (data[i] & 255) | (data[n] & 255) << 8;
    }
}
