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

	public abstract void writeRecord(PacketBuffer writer, QuicSession session);

	public abstract void readRecord(PacketBuffer reader, QuicSession session);

	/**
	 * The fewest bytes that hold the packet number, at most 4. For example, 0xff takes 1 byte,
	 * 0x1234 takes 2 and 0x123456 takes 3.
	 */
	private int packetNumberLength() {
		return packetNumber < 0x100 ? 1 : packetNumber < 0x10000 ? 2 : packetNumber < 0x1000000 ? 3 : 4;
	}

	/** Writes the first byte, the version and the connection ids */
	protected void writeHeader(PacketBuffer writer) {
		// The low two bits carry the packet number length minus one, so 1 to 4 bytes are stored as
		// 0 to 3.
		writer.put(headerType | (packetNumberLength() - 1));
		writer.putNumber(version, 4);
		writer.put(destConnectionId.length);
		writer.put(destConnectionId);
		writer.put(sourceConnectionId.length);
		writer.put(sourceConnectionId);
	}

	/** Reads the fields that writeHeader writes; the low bits of the first byte are still protected */
	protected void readHeader(PacketBuffer reader) {
		int first = reader.get();
		// Only the high four bits are compared, because the low bits are still masked.
		if ((first & 0xf0) != headerType)
			throw new JoseException("Not the expected long header packet type: " + Integer.toHexString(first));
		version = reader.getNumber(4);
		destConnectionId = reader.get(reader.get());
		sourceConnectionId = reader.get(reader.get());
	}

	/** Writes the length, the packet number and the encrypted payload, then protects the header */
	protected void writePayload(PacketBuffer writer, int start, QuicKeys keys) {
		int pnLength = packetNumberLength();
		// short payloads get PADDING frames, so that the header protection sample is there
		byte[] frames = payload.length + pnLength < 4 ? Arrays.copyOf(payload, 4 - pnLength) : payload;
		// The length covers the packet number, the frames and the 16-byte AEAD tag. For example, 2
		// + 30 + 16 = 48.
		writer.putVarint(pnLength + frames.length + 16);
		int pnOffset = writer.position();
		writer.putNumber(packetNumber, pnLength);
		byte[] packet = writer.array();
		try {
			// The associated data is the header from the first byte through the packet number,
			// taken before it is masked.
			writer.put(keys.crypt(Cipher.ENCRYPT_MODE, packetNumber, Arrays.copyOfRange(packet, start, pnOffset + pnLength), frames));
			// The sample starts 4 bytes past the packet number offset, whatever pnLength is. It is
			// taken from the ciphertext, so the mask can only be made after encryption.
			byte[] mask = keys.mask(packet, pnOffset + 4);
			// A long header masks only the low four bits of its first byte.
			packet[start] ^= mask[0] & 0x0f;
			for (int i = 0; i < pnLength; i++)
				packet[pnOffset + i] ^= mask[1 + i];
		} catch (GeneralSecurityException e) {
			throw new JoseException("Failed to protect the packet: " + JoseException.describe(e));
		}
	}

	/** Removes the header protection, then decrypts and checks the payload */
	protected void readPayload(PacketBuffer reader, int start, QuicKeys keys) {
		long size = reader.getVarint();
		int pnOffset = reader.position();
		// At least 20 bytes: 4 bytes before the sample and a 16-byte sample. The whole length must
		// also lie within the buffer.
		if (size < 20 || pnOffset + size > reader.limit())
			throw new JoseException("Invalid packet length: " + size);
		byte[] packet = reader.array();
		try {
			byte[] mask = keys.mask(packet, pnOffset + 4);
			packet[start] ^= mask[0] & 0x0f;
			// The packet number length can only be read once the first byte is unmasked.
			int pnLength = (packet[start] & 3) + 1;
			long truncated = 0;
			for (int i = 0; i < pnLength; i++)
				truncated = (truncated << 8) | ((packet[pnOffset + i] ^= mask[1 + i]) & 0xff);
			packetNumber = keys.decodePacketNumber(truncated, 8 * pnLength);
			reader.position(pnOffset + pnLength);
			// The header is copied after unmasking, because decryption needs the unprotected
			// header as associated data.
			byte[] header = Arrays.copyOfRange(packet, start, pnOffset + pnLength);
			// What follows the packet number is the ciphertext with its tag: size minus pnLength
			// bytes.
			payload = keys.crypt(Cipher.DECRYPT_MODE, packetNumber, header, reader.get((int) size - pnLength));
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
