/*
 * Buffers input bytes into 64-byte blocks and compresses each full block into the eight-word
 * state. digest() feeds the padding and the bit length through update, so the last compress
 * happens there, then reads the state out big-endian. A subclass must load its initial state after
 * reset() before hashing, and copyTo lets a copy finish a digest on its own.
 */
package AltaVia;

/**
 * The SHA-256 compression (FIPS 180-4) shared by its family: the subclass loads the initial
 * state in reset() and sets digestBits, to which the output is cut.
 */
public abstract class Sha256FamilyDigest {
	/**
	 * One constant per round, added into t1 in each of compress's 64 rounds.
	 */
	private static final int[] K = {
		0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
		0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
		0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
		0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
		0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
		0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
		0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
		0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2 };

	/**
	 * The output is cut to this many bits, e.g. 224 gives 28 bytes, taking seven of the eight
	 * words.
	 */
	protected int digestBits = 256;
	protected int[] state = new int[8];
	private final byte[] block = new byte[64];
	private final int[] w = new int[64];
	/**
	 * Bytes buffered in block; stays between 0 and 63 between calls.
	 */
	private int blockLength;
	private long byteCount;

	/**
	 * Drops the buffered input; the subclass then loads its initial state.
	 */
	public void reset() {
		// Leaves state untouched, so without a reload the next message chains from the old state.
		blockLength = 0;
		byteCount = 0;
	}

	protected void copyTo(Sha256FamilyDigest d) {
		d.digestBits = digestBits;
		System.arraycopy(state, 0, d.state, 0, 8);
		System.arraycopy(block, 0, d.block, 0, 64);
		d.blockLength = blockLength;
		d.byteCount = byteCount;
	}

	public void update(byte b) {
		block[blockLength++] = b;
		byteCount++;
		if (blockLength == 64) {
			compress();
			blockLength = 0;
		}
	}

	public void update(byte[] data, int offset, int length) {
		for (int i = 0; i < length; i++)
			update(data[offset + i]);
	}

	/**
	 * Pads the message, returns its digest of digestBits / 8 bytes and resets.
	 */
	public byte[] digest() {
		// Taken before padding, since the padding bytes also raise byteCount.
		long bits = byteCount * 8;
		update((byte) 0x80);
		// If 0x80 landed past byte 56, this wraps through a compressed block: 60 bytes buffered
		// puts 0x80 at 60, zeros fill to 64, then 56 more.
		while (blockLength != 56)
			update((byte) 0);
		// The length goes high byte first; the eighth byte fills the block and runs the last
		// compress.
		for (int i = 56; i >= 0; i -= 8)
			update((byte) (bits >>> i));
		byte[] out = new byte[digestBits / 8];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) (state[i >> 2] >>> (24 - (i & 3) * 8));
		reset();
		return out;
	}

	private void compress() {
		// The first byte needs no mask, as << 24 drops its sign bits.
		for (int t = 0; t < 16; t++)
			w[t] = block[t * 4] << 24 | (block[t * 4 + 1] & 255) << 16 | (block[t * 4 + 2] & 255) << 8 | block[t * 4 + 3] & 255;
		for (int t = 16; t < 64; t++) {
			int s0 = Integer.rotateRight(w[t - 15], 7) ^ Integer.rotateRight(w[t - 15], 18) ^ w[t - 15] >>> 3;
			int s1 = Integer.rotateRight(w[t - 2], 17) ^ Integer.rotateRight(w[t - 2], 19) ^ w[t - 2] >>> 10;
			w[t] = w[t - 16] + s0 + w[t - 7] + s1;
		}
		int a = state[0], b = state[1], c = state[2], d = state[3], e = state[4], f = state[5], g = state[6], h = state[7];
		for (int t = 0; t < 64; t++) {
			int t1 = h + (Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25)) + (e & f ^ ~e & g) + K[t] + w[t];
			int t2 = (Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22)) + (a & b ^ a & c ^ b & c);
			h = g;
			g = f;
			f = e;
			e = d + t1;
			d = c;
			c = b;
			b = a;
			a = t1 + t2;
		}
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
		state[4] += e;
		state[5] += f;
		state[6] += g;
		state[7] += h;
	}
}
