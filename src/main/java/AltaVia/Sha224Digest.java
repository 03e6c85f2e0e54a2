/*
 * SHA-224 digest built on the shared SHA-256 family code. The constructor sets a 224-bit output
 * size and resets the state; clone builds a fresh instance and copies this one's state into it
 * through copyTo.
 */
package AltaVia;

/**
 * SHA-224.
 */
public class Sha224Digest extends Sha256FamilyDigest {

	public Sha224Digest() {
		super();
		digestBits = 224;
		reset();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Sha224Digest d = new Sha224Digest();
		copyTo(d);
		return d;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		// The parent reset runs first, then all eight state words are overwritten, so these
		// starting values replace whatever the parent set.
		super.reset();
		state[0] = 0xc1059ed8;
		state[1] = 0x367cd507;
		state[2] = 0x3070dd17;
		state[3] = 0xf70e5939;
		state[4] = 0xffc00b31;
		state[5] = 0x68581511;
		state[6] = 0x64f98fa7;
		state[7] = 0xbefa4fa4;
	}
}
