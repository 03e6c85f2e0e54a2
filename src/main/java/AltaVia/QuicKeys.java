package AltaVia;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * QUIC packet protection keys of one direction (RFC 9001 5, RFC 9369 3.3): AES-128-GCM for the payload
 * and AES-ECB for the header protection mask.
 */
class QuicKeys {
	private final SecretKeySpec key;
	private final byte[] iv;
	private final Cipher hp;
	private long largestPacketNumber = -1;

	/** Derives the keys from a TLS traffic secret for the given QUIC version */
	public QuicKeys(byte[] secret, long version) throws GeneralSecurityException {
		String prefix = version == 0x6b3343cfL ? "quicv2 " : "quic ";
		key = new SecretKeySpec(expandLabel(secret, prefix + "key", 16), "AES");
		iv = expandLabel(secret, prefix + "iv", 12);
		hp = Cipher.getInstance("AES/ECB/NoPadding");
		hp.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(expandLabel(secret, prefix + "hp", 16), "AES"));
	}

	/** HKDF-Expand-Label of TLS 1.3 with SHA-256 and an empty context, for lengths up to 32 */
	static byte[] expandLabel(byte[] secret, String label, int length) throws GeneralSecurityException {
		byte[] full = ("tls13 " + label).getBytes(StandardCharsets.US_ASCII);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		mac.update(new byte[] { 0, (byte) length, (byte) full.length });
		mac.update(full);
		mac.update(new byte[] { 0, 1 });
		return Arrays.copyOf(mac.doFinal(), length);
	}

	/** Encrypts (or, with Cipher.DECRYPT_MODE, decrypts and checks) a payload with the header as AAD */
	public byte[] crypt(int mode, long packetNumber, byte[] header, byte[] data) throws GeneralSecurityException {
		byte[] nonce = iv.clone();
		for (int i = 0; i < 8; i++)
			nonce[11 - i] ^= (byte) (packetNumber >> (8 * i));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, key, new GCMParameterSpec(128, nonce));
		cipher.updateAAD(header);
		byte[] result = cipher.doFinal(data);
		if (mode == Cipher.DECRYPT_MODE)
			largestPacketNumber = Math.max(largestPacketNumber, packetNumber);
		return result;
	}

	/** The header protection mask of the 16-byte sample at offset */
	public byte[] mask(byte[] packet, int offset) throws GeneralSecurityException {
		synchronized (hp) {
			return hp.doFinal(packet, offset, 16);
		}
	}

	/** The full packet number of a truncated one, near the largest one opened so far (RFC 9000 A.3) */
	public long decodePacketNumber(long truncated, int bits) {
		long expected = largestPacketNumber + 1, window = 1L << bits, half = window / 2;
		long candidate = (expected & ~(window - 1)) | truncated;
		if (candidate <= expected - half && candidate < (1L << 62) - window)
			candidate += window;
		else if (candidate > expected + half && candidate >= window)
			candidate -= window;
		return candidate;
	}
}
