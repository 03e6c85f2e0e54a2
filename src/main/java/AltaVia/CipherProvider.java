package AltaVia;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Base of the symmetric cipher set-ups: init picks the algorithm by name and makes the cipher.
 */
public abstract class CipherProvider {
	protected SymmetricAlgorithm algorithm;
	protected boolean encrypting;
	protected Cipher cipher;

	public abstract void init(String id, byte[] key, byte[] iv, boolean encrypt, int feedbackSize, int outputSize, String algorithmOptions) throws CryptoException;

	/**
	 * Encrypts or decrypts the data in one piece with the cipher made by init.
	 */
	public byte[] doFinal(byte[] data) throws CryptoException {
		try {
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e.getMessage(), e);
		}
	}
}
