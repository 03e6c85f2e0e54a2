package AltaVia;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The authenticated ciphers aes-gcm and chacha20-poly1305: the IV is the nonce and the tag
 * (128 bits unless set) follows the ciphertext.
 */
public class AuthenticatedEncryptionAlgorithm extends SymmetricAlgorithm {

	public AuthenticatedEncryptionAlgorithm(String id, Object provider) {
		super(id, provider);
	}

	@Override
	protected AlgorithmParameterSpec parameters(Cipher c) {
		if (c.getAlgorithm().startsWith("ChaCha20"))
			return new IvParameterSpec(iv);
		return new GCMParameterSpec(tagSize > 0 ? tagSize : 128, iv);
	}
}
