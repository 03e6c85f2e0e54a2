package AltaVia;

import java.util.Arrays;

/**
 * The packets of the rows being sent to a session. Only finished packets count: a row whose encoding fails
 * leaves nothing behind.
 */
final class RowBuffer
{
	private byte[] bytes;
	private int length;
	private int position;
	private int packetStart;
	private WireProtocol protocol;

	/**
	 * @param size    the bytes the buffer starts with; it grows as rows need
	 * @param session the session the rows are for
	 */
	RowBuffer(int size, ServerSession session)
	{
		this.bytes = new byte[Math.max(size, 64)];
	}

	/** Starts the packet of a row, after those already finished. */
	void start(WireProtocol protocol)
	{
		this.protocol = protocol;
		packetStart = position = length;
		ensure(4);
		position += 4;
	}

	void write(int b)
	{
		ensure(1);
		bytes[position++] = (byte) b;
	}

	void write(byte[] b, int off, int len)
	{
		ensure(len);
		System.arraycopy(b, off, bytes, position, len);
		position += len;
	}

	/** Finishes the row's packet: its header gets the length and the next sequence number. */
	void finish() throws MetadataException
	{
		int payload = position - packetStart - 4;
		if (payload > 0xFFFFFF)
			throw new MetadataException("RowBuffer", "The row is longer than a packet can be (" + payload + " bytes).");
		bytes[packetStart] = (byte) payload;
		bytes[packetStart + 1] = (byte) (payload >> 8);
		bytes[packetStart + 2] = (byte) (payload >> 16);
		bytes[packetStart + 3] = (byte) protocol.nextSequence();
		length = position;
	}

	byte[] getBytes()
	{
		return bytes;
	}

	/** The bytes of the finished packets. */
	int getLength()
	{
		return length;
	}

	void reset()
	{
		length = position = 0;
	}

	private void ensure(int more)
	{
		if (position + more > bytes.length)
			bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, position + more));
	}
}
