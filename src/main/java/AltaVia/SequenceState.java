package AltaVia;

/**
 * Sequence state information.
 */
class SequenceState {
	/**
	 * Public fields with no checks; callers keep them consistent.
	 */
	public long packetNumber;

	public long length;

	public long timestamp;
}
