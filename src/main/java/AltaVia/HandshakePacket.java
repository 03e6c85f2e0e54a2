/*
 * QUIC long-header packet in the handshake packet number space. The constructor picks the header
 * type byte from the protocol version. Writing and reading both handle the header first and then
 * the payload, protected with the session's handshake keys. The total byte count goes into length.
 */
package AltaVia;

class HandshakePacket extends LongHeaderPacket {
	public HandshakePacket(long protVersion) {
		// The header type byte depends on the protocol version
		headerType = (protVersion == 1798521807L) ? 0xf0 : 0xe0;
		setVersion(protVersion);
	}
	
	@Override
	public int getPacketNumberSpace() {
		return 1;
	}

	@Override
	public void writeRecord(PacketBuffer writer, QuicSession session) {
		// Write fields
		int start = writer.position();
		writeHeader(writer);
		writePayload(writer, start, session.getHandshakeWriteKeys());

		// Compute length
		length = writer.position() - start;
	}
	
	@Override
	public void readRecord(PacketBuffer reader, QuicSession session) {
		int start = reader.position();
		readHeader(reader);
		try {
			// Keys are computed after the header is read and before the payload, because
			// readPayload needs getHandshakeReadKeys; any failure is rethrown as a JoseException.
			session.computeHandshakeKeys();
		} catch (Exception e) {
			throw new JoseException("Failed to compute handshake keys: "+JoseException.describe(e));
		}
		readPayload(reader, start, session.getHandshakeReadKeys());
		// Measured from the packet's first byte, so length covers header and payload together.
		length = reader.position() - start;
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("[HANDSHAKE  ] ");
		appendHeader(buffer);
		buffer.append(", PkNum("+packetNumber+")");
		appendFrames(buffer);
		return buffer.toString();
	}

}
