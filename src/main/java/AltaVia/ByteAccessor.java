package AltaVia;

/**
 * Reads and writes integers of a given number of bytes in byte arrays.
 */
abstract class ByteAccessor {
	/**
	 * Writes the low <code>size</code> bytes of <code>i</code> at <code>pos</code>.
	 */
	public abstract void putLong(long i, byte[] buffer, int pos, int size);

	/**
	 * Reads the <code>size</code> bytes at <code>pos</code> as an unsigned value.
	 */
	public abstract long getLong(byte[] buffer, int pos, int size);
}
