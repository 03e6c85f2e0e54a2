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
	public void writeRecord(PacketBuffer blkw, QuicSession nts) {
		// Write fields
		int start = blkw.position();
		writeHeader(blkw);
		writePayload(blkw, start, nts.getHandshakeWriteKeys());

		// Compute length
		length = blkw.position() - start;
	}
	
	@Override
	public void readRecord(PacketBuffer blkr, QuicSession nts) {
		int start = blkr.position();
		readHeader(blkr);
		try {
			nts.computeHandshakeKeys();
		} catch (Exception e) {
			throw new JoseException("Failed to compute handshake keys: "+JoseException.describe(e));
		}
		readPayload(blkr, start, nts.getHandshakeReadKeys());
		length = blkr.position() - start;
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
