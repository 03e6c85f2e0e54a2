package AltaVia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Compressed input for the decoders and the LZ window: whole bytes, or bits least significant first.
 * Byte reads expect the bits read so far to end on a byte boundary.
 */
public class BitInput {
	private final InputStream in;
	private int bits;
	private int bitCount;

	public BitInput(InputStream in) {
		this.in = in;
	}

	/**
	 * Reads n bits (at most 24), the first one read the lowest.
	 * @return the bits, or -1 when the input runs out
	 */
	public int readBits(int n) throws JoseException {
		while (bitCount < n) {
			int b = read();
			if (b < 0) {
				return -1;
			}
			bits |= b << bitCount;
			bitCount += 8;
		}
		int value = bits & ((1 << n) - 1);
		bits >>>= n;
		bitCount -= n;
		return value;
	}

	/** The number of bytes that can be read without waiting. */
	public int available() throws JoseException {
		try {
			return in.available();
		} catch (IOException e) {
			throw new JoseException(e);
		}
	}

	/** Reads up to len bytes into b at off; returns the count, -1 at the end of the input. */
	public int read(byte[] b, int off, int len) throws JoseException {
		try {
			return in.read(b, off, len);
		} catch (IOException e) {
			throw new JoseException(e);
		}
	}

	private int read() throws JoseException {
		try {
			return in.read();
		} catch (IOException e) {
			throw new JoseException(e);
		}
	}
}
