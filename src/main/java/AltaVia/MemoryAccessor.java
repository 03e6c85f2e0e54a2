package AltaVia;

/**
 * Reads and writes long values in byte arrays.
 *
 */
class MemoryAccessor extends ByteAccessor {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putLong(long i, byte[] buffer, int pos, int size) {
		HeaderUtil.writeLong(i, buffer, pos, size);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getLong(byte[] buffer, int pos, int size) {
		// Reads size bytes at pos as a big-endian value.
		return HeaderUtil.readBigEndian(buffer, pos, size);
	}
}
