/*
 * Reads and writes QUIC packet fields over a fixed byte array with one position for both; limit
 * marks the end of the data, taken from the given bytes or raised to the furthest byte written.
 */
package AltaVia;

import java.util.Arrays;

/**
 * A byte buffer for QUIC packets: big-endian fields and variable-length integers (RFC 9000 16).
 */
class PacketBuffer {
	private final byte[] data;
	private int position;
	private int limit;

	/** An empty buffer to write into */
	public PacketBuffer(int capacity) {
		data = new byte[capacity];
	}

	/** A buffer to read the given bytes from */
	public PacketBuffer(byte[] bytes) {
		data = bytes;
		limit = bytes.length;
	}

	public int position() {
		return position;
	}

	public void position(int position) {
		this.position = position;
	}

	public int limit() {
		return limit;
	}

	public byte[] array() {
		return data;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(data, limit);
	}

	public void put(int b) {
		data[position++] = (byte) b;
		// limit only grows, so moving the position back to patch an earlier field keeps the later
		// bytes in the data.
		limit = Math.max(limit, position);
	}

	public void put(byte[] b) {
		System.arraycopy(b, 0, data, position, b.length);
		position += b.length;
		limit = Math.max(limit, position);
	}

	public void putNumber(long value, int size) {
		for (int i = size - 1; i >= 0; i--)
			put((int) (value >> (8 * i)));
	}

	public void putVarint(long value) {
		// The top two bits of the first byte give the length as a power of two: 300 needs two
		// bytes, 300 | 0x4000 = 0x412C, written 0x41 0x2C.
		int size = value < 0x40 ? 1 : value < 0x4000 ? 2 : value < 0x40000000 ? 4 : 8;
		putNumber(value | (long) (Integer.numberOfTrailingZeros(size)) << (8 * size - 2), size);
	}

	public int get() {
		if (position >= limit)
			throw new JoseException("Unexpected end of packet");
		return data[position++] & 0xff;
	}

	public byte[] get(int count) {
		if (count < 0 || position + count > limit)
			throw new JoseException("Unexpected end of packet");
		position += count;
		return Arrays.copyOfRange(data, position - count, position);
	}

	public long getNumber(int size) {
		long value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | get();
		return value;
	}

	public long getVarint() {
		int first = get();
		// Reading that back: 0x41 >> 6 = 1 gives size 2, and (0x41 & 0x3f) << 8 | 0x2C = 300.
		int size = 1 << (first >> 6);
		return ((long) (first & 0x3f) << (8 * (size - 1))) | getNumber(size - 1);
	}
}
