package AltaVia;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A symmetric cipher by its name (aes, 3des/tripledes, des, blowfish, rc2, rc4/arcfour) over
 * javax.crypto, in CBC mode with PKCS#5 padding unless set otherwise. Sizes are in bits.
 */
public class SymmetricAlgorithm {
	/** Cipher modes. */
	public static final int CBC = 1, ECB = 2, OFB = 3, CFB = 4;
	protected final String id;
	protected byte[] key = new byte[0];
	protected byte[] iv = new byte[0];
	protected int blockSize;
	protected int tagSize;
	protected int segmentSize;
	protected int outputSize;
	/** The chaining mode (CBC unless set) and the JCE padding name. */
	int mode = CBC;
	String padding = "PKCS5Padding";

	/**
	 * @param provider not used: the JDK chooses the provider.
	 */
	public SymmetricAlgorithm(String id, Object provider) {
		this.id = id.toLowerCase();
	}

	/** The block size the cipher must have. */
	public void setBlockSize(int bits) {
		blockSize = bits;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	/** The authentication tag size of the authenticated ciphers. */
	public void setFeedbackSize(int bits) {
		tagSize = bits;
	}

	/** The segment size of CFB mode. */
	public void setSegmentSize(int bits) {
		segmentSize = bits;
	}

	/** The output feedback size of OFB mode. */
	public void setOutputSize(int bits) {
		outputSize = bits;
	}

	public Cipher createEncryptor() throws CryptoException {
		return create(Cipher.ENCRYPT_MODE);
	}

	public Cipher createDecryptor() throws CryptoException {
		return create(Cipher.DECRYPT_MODE);
	}

	private Cipher create(int operation) throws CryptoException {
		try {
			String transformation = getTransformation(id, segmentSize, outputSize, mode, padding);
			Cipher c = Cipher.getInstance(transformation);
			if (blockSize > 0 && blockSize != c.getBlockSize() * 8)
				throw new CryptoException("Block size " + blockSize + " is not supported by " + id + ".");
			c.init(operation, new SecretKeySpec(key, getKeyAlgorithm(id)), parameters(c));
			return c;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CryptoException("Could not create " + id + " cipher: " + e.getMessage(), e);
		}
	}

	/**
	 * The IV of a block cipher; none for a stream cipher, or when no IV is set.
	 */
	protected AlgorithmParameterSpec parameters(Cipher c) {
		return iv.length > 0 && c.getBlockSize() > 0 ? new IvParameterSpec(iv) : null;
	}

	/**
	 * The JCE transformation of a cipher id, such as "AES/CBC/PKCS5Padding".
	 */
	public static String getTransformation(String id, int feedbackSize, int outputSize, int mode, String padding) {
		String name = getKeyAlgorithm(id);
		id = id.toLowerCase();
		if (name.equals("ARCFOUR"))
			return name;
		if (name.equals("ChaCha20"))
			return "ChaCha20-Poly1305";
		if (id.startsWith("aes") && id.length() > 3)
			return "AES/" + (id.endsWith("ccm") ? "CCM" : "GCM") + "/NoPadding";
		String modeName = mode == ECB ? "ECB" : mode == CFB ? "CFB" + (feedbackSize > 0 ? feedbackSize : "")
				: mode == OFB ? "OFB" + (outputSize > 0 ? outputSize : "") : "CBC";
		return name + "/" + modeName + "/" + padding;
	}

	/**
	 * The JCE key algorithm of a cipher id.
	 */
	public static String getKeyAlgorithm(String id) {
		switch (id.toLowerCase()) {
		case "3des":
		case "tripledes":
			return "DESede";
		case "des":
			return "DES";
		case "blowfish":
			return "Blowfish";
		case "rc2":
			return "RC2";
		case "rc4":
		case "arcfour":
			return "ARCFOUR";
		case "chacha20-poly1305":
			return "ChaCha20";
		case "aes":
		case "aes-gcm":
		case "aesgcm":
		case "aesccm":
			return "AES";
		default:
			return id;
		}
	}
}
