/*
 * Decodes little-endian integers, floats and strings from a byte source whose subclasses supply
 * read, hasMore and readRange. Instance readers get the bytes they need from readBuffered, which
 * reuses one 128-byte scratch array for small sizes, and then assemble the value low byte first.
 * The static helpers decode values from an array the caller already holds, starting at a given
 * offset, and do not touch the stream.
 */
package AltaVia;

import java.io.IOException;
import java.nio.charset.Charset;

public abstract class ByteStreamReader {
    /**
     * Reads of up to this many bytes go through the shared scratch array; larger reads allocate a
     * new array.
     */
    private final int bufferSize = 128;
    /**
     * Every small readBuffered call reuses this scratch array, so the bytes it returns are
     * overwritten by the next read and must be decoded first.
     */
    private byte[] buffer = new byte[this.bufferSize];

    protected ByteStreamReader() {
    }

    public abstract int read() throws IOException;

    public abstract boolean hasMore() throws IOException;

    public int readInto(byte[] buffer, int count) throws IOException {
        return readRange(buffer, 0, count);
    }

    public abstract int readRange(byte[] buffer, int offset, int count) throws IOException;

    public int readUnsignedByte() throws IOException {
        byte[] data = readBuffered(1);
        // Masking with 255 turns the signed byte into 0..255, so byte -1 (0xFF) becomes 255 rather
        // than -1.
        return 255 & data[0];
    }

    public int readUnsignedShort() throws IOException {
        byte[] data = readBuffered(2);
        // The first byte is the low one, so bytes 0x34, 0x12 give 0x1234 = 4660; the result is
        // always in 0..65535.
        return (255 & data[0])
                | ((255 & data[1]) << 8);
    }

    public int readUnsigned24() throws IOException {
        byte[] data = readBuffered(3);
        // Three bytes fill bits 0 to 23, so the result is in 0..16777215 and never negative.
        return (255 & data[0])
                | ((255 & data[1]) << 8)
                | ((255 & data[2]) << 16);
    }

    public int readInt() throws IOException {
        byte[] data = readBuffered(4);
        // The fourth byte lands in bits 24 to 31, so the result is signed: bytes FF FF FF FF give
        // -1.
        return (255 & data[0])
                | ((255 & data[1]) << 8)
                | ((255 & data[2]) << 16)
                | ((255 & data[3]) << 24);
    }

    public long readLong() throws IOException {
        byte[] data = readBuffered(8);
        // Masking with 255L makes every shift use long arithmetic; an int shift by 32 or more is
        // taken modulo 32 and would lose the upper four bytes.
        return (255L & data[0])
                | ((255L & data[1]) << 8)
                | ((255L & data[2]) << 16)
                | ((255L & data[3]) << 24)
                | ((255L & data[4]) << 32)
                | ((255L & data[5]) << 40)
                | ((255L & data[6]) << 48)
                | ((255L & data[7]) << 56);
    }

    public byte[] readBytes(int length) throws IOException {
        // The new array belongs to the caller, unlike the shared array returned by readBuffered
        // for small sizes.
        byte[] data = new byte[length];
        this.readInto(data, length);
        return data;
    }

    public String readString(int length, Charset encoding) throws IOException {
        // For lengths up to 128 the scratch array may hold stale bytes past length, which is why
        // only the first length bytes are decoded.
        byte[] data = readBuffered(length);
        return ByteStreamReader.decodeString(data, 0, length, encoding);
    }

    public static float readFloat(byte[] data) throws IOException {
        return ByteStreamReader.readFloatAt(data, 0);
    }

    public static float readFloatAt(byte[] data, int offset) throws IOException {
        // Builds the little-endian int bit pattern and reinterprets it as an IEEE 754 float, so
        // bytes 00 00 80 3F give 0x3F800000 = 1.0f.
        return Float.intBitsToFloat((255 & data[0 + offset])
                | ((255 & data[1 + offset]) << 8)
                | ((255 & data[2 + offset]) << 16)
                | ((255 & data[3 + offset]) << 24));
    }

    public static double readDouble(byte[] data) throws IOException {
        return ByteStreamReader.readDoubleAt(data, 0);
    }

    public static double readDoubleAt(byte[] data, int offset) throws IOException {
        // Same assembly as readFloatAt, but over eight bytes with long masks; bytes 00 00 00 00 00
        // 00 F0 3F give 1.0.
        return Double.longBitsToDouble((255L & data[0 + offset])
                | ((255L & data[1 + offset]) << 8)
                | ((255L & data[2 + offset]) << 16)
                | ((255L & data[3 + offset]) << 24)
                | ((255L & data[4 + offset]) << 32)
                | ((255L & data[5 + offset]) << 40)
                | ((255L & data[6 + offset]) << 48)
                | ((255L & data[7 + offset]) << 56));
    }

    public static int readUnsignedByteAt(byte[] data, int offset) throws IOException {
        return 255 & data[offset];
    }

    public static int readUnsigned24At(byte[] data, int offset) throws IOException {
        return (255 & data[0 + offset])
                | ((255 & data[1 + offset]) << 8)
                | ((255 & data[2 + offset]) << 16);
    }

    public static String decodeString(byte[] data, int offset, int length, Charset encoding) throws IOException {
        // A null array yields null rather than an exception.
        if (data == null) {
            return null;
        }
        try {
            // This constructor replaces malformed byte sequences instead of throwing, so the catch
            // mainly sees an offset or length outside the array, rethrown as IOException with the
            // cause kept.
            return new String(data, offset, length, encoding);
        } catch (Exception e) {
            throw new IOException(null, e);
        }
    }

    protected byte[] readBuffered(int size) throws IOException {
        // For example, readInt asks for 4 bytes and gets the shared array, while a 500-byte
        // readString gets a fresh array from readBytes.
        if (size <= this.bufferSize) {
            this.readInto(this.buffer, size);
            return this.buffer;
        }
        return this.readBytes(size);
    }
}
