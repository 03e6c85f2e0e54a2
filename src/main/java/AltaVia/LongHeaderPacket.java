package AltaVia;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;

/**
 * A QUIC long header packet (RFC 9000 17.2) with its packet protection (RFC 9001 5).
 * The payload holds the packet's frames as bytes.
 */
abstract class LongHeaderPacket {
	public int headerType;
	public long version;
	public byte[] destConnectionId = new byte[0];
	public byte[] sourceConnectionId = new byte[0];
	public long packetNumber;
	public byte[] payload = new byte[0];
	public int length;

	public void setVersion(long version) {
		this.version = version;
	}

	public abstract int getPacketNumberSpace();

	public abstract void writeRecord(PacketBuffer blkw, QuicSession nts);

	public abstract void readRecord(PacketBuffer blkr, QuicSession nts);

	private int packetNumberLength() {
		return packetNumber < 0x100 ? 1 : packetNumber < 0x10000 ? 2 : packetNumber < 0x1000000 ? 3 : 4;
	}

	/** Writes the first byte, the version and the connection ids */
	protected void writeHeader(PacketBuffer blkw) {
		blkw.put(headerType | (packetNumberLength() - 1));
		blkw.putNumber(version, 4);
		blkw.put(destConnectionId.length);
		blkw.put(destConnectionId);
		blkw.put(sourceConnectionId.length);
		blkw.put(sourceConnectionId);
	}

	/** Reads the fields that writeHeader writes; the low bits of the first byte are still protected */
	protected void readHeader(PacketBuffer blkr) {
		int first = blkr.get();
		if ((first & 0xf0) != headerType)
			throw new JoseException("Not the expected long header packet type: " + Integer.toHexString(first));
		version = blkr.getNumber(4);
		destConnectionId = blkr.get(blkr.get());
		sourceConnectionId = blkr.get(blkr.get());
	}

	/** Writes the length, the packet number and the encrypted payload, then protects the header */
	protected void writePayload(PacketBuffer blkw, int start, QuicKeys keys) {
		int pnLength = packetNumberLength();
		// short payloads get PADDING frames, so that the header protection sample is there
		byte[] frames = payload.length + pnLength < 4 ? Arrays.copyOf(payload, 4 - pnLength) : payload;
		blkw.putVarint(pnLength + frames.length + 16);
		int pnOffset = blkw.position();
		blkw.putNumber(packetNumber, pnLength);
		byte[] packet = blkw.array();
		try {
			blkw.put(keys.crypt(Cipher.ENCRYPT_MODE, packetNumber, Arrays.copyOfRange(packet, start, pnOffset + pnLength), frames));
			byte[] mask = keys.mask(packet, pnOffset + 4);
			packet[start] ^= mask[0] & 0x0f;
			for (int i = 0; i < pnLength; i++)
				packet[pnOffset + i] ^= mask[1 + i];
		} catch (GeneralSecurityException e) {
			throw new JoseException("Failed to protect the packet: " + JoseException.describe(e));
		}
	}

	/** Removes the header protection, then decrypts and checks the payload */
	protected void readPayload(PacketBuffer blkr, int start, QuicKeys keys) {
		long size = blkr.getVarint();
		int pnOffset = blkr.position();
		if (size < 20 || pnOffset + size > blkr.limit())
			throw new JoseException("Invalid packet length: " + size);
		byte[] packet = blkr.array();
		try {
			byte[] mask = keys.mask(packet, pnOffset + 4);
			packet[start] ^= mask[0] & 0x0f;
			int pnLength = (packet[start] & 3) + 1;
			long truncated = 0;
			for (int i = 0; i < pnLength; i++)
				truncated = (truncated << 8) | ((packet[pnOffset + i] ^= mask[1 + i]) & 0xff);
			packetNumber = keys.decodePacketNumber(truncated, 8 * pnLength);
			blkr.position(pnOffset + pnLength);
			byte[] header = Arrays.copyOfRange(packet, start, pnOffset + pnLength);
			payload = keys.crypt(Cipher.DECRYPT_MODE, packetNumber, header, blkr.get((int) size - pnLength));
		} catch (GeneralSecurityException e) {
			throw new JoseException("Failed to decrypt the packet: " + JoseException.describe(e));
		}
	}

	protected void appendHeader(StringBuilder buffer) {
		buffer.append("Version(").append(Long.toHexString(version)).append("), DCID(").append(HexFormat.of().formatHex(destConnectionId))
				.append("), SCID(").append(HexFormat.of().formatHex(sourceConnectionId)).append("), Length(").append(length).append(')');
	}

	protected void appendFrames(StringBuilder buffer) {
		buffer.append(", Frames(").append(HexFormat.of().formatHex(payload)).append(')');
	}
}
