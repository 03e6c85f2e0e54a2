package AltaVia;

import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sets up a symmetric cipher by algorithm name.
 */
public class CipherSetup extends CipherProvider {
	/**
	 * Keyed by transformation plus key size. Failures are cached too, so an unavailable cipher is
	 * never probed twice. Hashtable is synchronized, so concurrent isAvailable calls share the
	 * cache without corrupting it.
	 */
	private static final Hashtable<String, Boolean> availabilityCache = new Hashtable<String, Boolean>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(String id, byte[] key, byte[] iv, boolean encrypt, int feedbackSize, int outputSize, String algorithmOptions) throws CryptoException {
		// Lower-casing makes id matching case-insensitive. The error message still shows the id as
		// passed.
		String cId = id.toLowerCase();
		// Authenticated modes get their own algorithm class. Any id not listed in either branch
		// throws before setup, so no key material is ever applied to it.
		if (cId.equals("aes-gcm") || cId.equals("aesgcm") || cId.equals("chacha20-poly1305")) {
			algorithm = new AuthenticatedEncryptionAlgorithm(cId, null);
		} else if (cId.equals("aes") || cId.equals("3des") || cId.equals("tripledes") || 
				cId.equals("des") || cId.equals("blowfish") || cId.equals("rc2") || 
				cId.equals("rc4") || cId.equals("arcfour")) {
			algorithm = new SymmetricAlgorithm(cId, null);
		} else {
			throw new CryptoException("Could not create symmetric algorithm: \"" + id + "\" not supported.");
		}
		
		setup(key, iv, encrypt, feedbackSize, outputSize, algorithmOptions);
	}
	
	/**
	 * Applies the key, IV, sizes and "Name=Value" options to the algorithm and creates the cipher.
	 */
	public void setup(byte[] key, byte[] iv, boolean encrypt, int feedbackSize, int outputSize, String algorithmOptions) throws CryptoException {
		int tagSize = 0;
		// Options are comma-separated Name=Value pairs with case-insensitive names. An entry
		// without exactly one '=' is skipped, and an empty string skips parsing entirely.
		if (algorithmOptions.length() > 0) {
			String[] options = algorithmOptions.split(",");
			for (int i = 0; i < options.length; i++) {
				String[] keyValue = options[i].split("=");
				if (keyValue.length == 2) {
					TextBuffer optionName = new TextBuffer();
					TextBuffer optionValue = new TextBuffer();
					optionName.set(keyValue[0]);
					optionValue.set(keyValue[1]);
					
					if (optionName.equalsIgnoreCase("BlockSize")) {
						algorithm.setBlockSize(optionValue.intValue());
					} else if (optionName.equalsIgnoreCase("FeedbackSize")) {
						tagSize = optionValue.intValue();
					}
				}
			}
		}
		
		algorithm.setKey(key);
		
		// An empty IV and sizes of zero or less leave the setters uncalled.
		if (iv.length > 0)
			algorithm.setIV(iv);
		if (tagSize > 0)
			algorithm.setFeedbackSize(tagSize);
		if (feedbackSize > 0)
			algorithm.setSegmentSize(feedbackSize);
		if (outputSize > 0)
			algorithm.setOutputSize(outputSize);
		
		encrypting = encrypt;
		
		// The cipher is created last so it is built after the key, IV and sizes above.
		if (encrypting) {
			cipher = algorithm.createEncryptor();
		} else {
			cipher = algorithm.createDecryptor();
		}
	}
	
	/**
	 * Determine if the specified cipher is supported by the current JVM.
	 * @param id Cipher identifier.
	 * @param feedbackSize Feedback size.
	 * @param outputSize Output size.
	 * @param keySize Key size.
	 * @param mode JCE cipher mode.
	 * @param padding JCE cipher padding.
	 * @return true if the cipher is supported, otherwise false.
	 */
	public static boolean isAvailable(String id, int feedbackSize, int outputSize, int keySize, int mode, String padding) {
		String transformation = SymmetricAlgorithm.getTransformation(id, feedbackSize, outputSize, mode, padding);
	    
	    // Cache the availability result
	    String transformCache = transformation+"/"+keySize;
	    // Key size is part of the cache key because one transformation can accept one key length
	    // and reject another.
	    if (availabilityCache.containsKey(transformCache))
	    	return availabilityCache.get(transformCache).booleanValue();
	    
	    // Actually try and create the transformation
	    try {
	        Cipher c = Cipher.getInstance(transformation);
	        
	        // The key for the authenticated AES modes is a plain "aes" key
            if (id.equals("aes-gcm") || id.equals("aesgcm") || id.equals("aesccm"))
            	id = "aes";
            // Only the key's length and algorithm name are probed here. Any exception from
            // getInstance or init counts as unsupported.
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[keySize],SymmetricAlgorithm.getKeyAlgorithm(id)));
            availabilityCache.put(transformCache, Boolean.valueOf(true));
	        return true;
	    } catch (Exception e) {
	    	availabilityCache.put(transformCache, Boolean.valueOf(false));
	        return false;
	    }
	}
}
