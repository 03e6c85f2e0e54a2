package AltaVia;

public interface CipherSession {
	void setKey(KeyData key) throws CryptoException;

	void reset();

	KeyData getKey();

	byte[] encrypt(byte[] content, String cipherAspect, int attribute) throws CryptoException;

	boolean verify(byte[] key, byte[] signatureValue, String signMethod) throws CryptoException;

}
