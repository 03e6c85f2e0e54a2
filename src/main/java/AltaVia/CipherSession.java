/*
 * Declares a cipher session that holds a key, can be reset, encrypts content and verifies
 * signatures.
 */
package AltaVia;

public interface CipherSession {
	void setKey(KeyData key) throws CryptoException;

	void reset();

	KeyData getKey();

	byte[] encrypt(byte[] content, String hashName, int attribute) throws CryptoException;

	boolean verify(byte[] data, byte[] signatureValue, String signMethod) throws CryptoException;

}
