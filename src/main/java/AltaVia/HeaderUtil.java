package AltaVia;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Static byte helpers: text to and from UTF-8 bytes, n-byte integers in either byte order, and the
 * text forms of binary values.
 */
public final class HeaderUtil {
	private HeaderUtil() {
	}

	/** The UTF-8 bytes of the text; null gives no bytes. */
	public static byte[] toBytes(String text) {
		return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
	}

	/** The UTF-8 text of the bytes; null gives "". */
	public static String toText(byte[] bytes) {
		return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
	}

	public static byte[] copyBytes(byte[] bytes) {
		return bytes == null ? null : Arrays.copyOf(bytes, bytes.length);
	}

	/** The unsigned value of len bytes at off, most significant first. */
	public static long readBigEndian(byte[] b, int off, int len) {
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (b[off + i] & 0xFF);
		return value;
	}

	/** The unsigned value of len bytes at off, least significant first. */
	public static long readLittleEndian(byte[] b, int off, int len) {
		long value = 0;
		for (int i = len - 1; i >= 0; i--)
			value = (value << 8) | (b[off + i] & 0xFF);
		return value;
	}

	/** Writes the low size bytes of value at pos, most significant first. */
	public static void writeLong(long value, byte[] b, int pos, int size) {
		for (int i = size - 1; i >= 0; i--, value >>>= 8)
			b[pos + i] = (byte) value;
	}

	/** How many of an element's len content bytes the buffer holds from off. */
	public static int readLength(byte[] b, int off, int len) {
		return Math.max(0, Math.min(len, b.length - off));
	}

	/** A 16-byte Windows GUID as text: the first three fields are stored least significant byte first. */
	public static String toGuidString(byte[] g) {
		return String.format("%08x-%04x-%04x-%02x%02x-%02x%02x%02x%02x%02x%02x", readLittleEndian(g, 0, 4),
				readLittleEndian(g, 4, 2), readLittleEndian(g, 6, 2), g[8], g[9], g[10], g[11], g[12], g[13], g[14], g[15]);
	}
}
