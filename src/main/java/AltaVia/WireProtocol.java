package AltaVia;

/**
 * The state of the MySQL protocol in one session: the sequence number of the next packet the server sends.
 */
final class WireProtocol
{
	private int sequence = 1;

	/** The number of the next packet: the answer to a client's command (its packet 0) starts at 1. */
	int nextSequence()
	{
		int next = sequence;
		sequence = (sequence + 1) & 0xFF;
		return next;
	}
}
