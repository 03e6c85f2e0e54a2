package AltaVia;

import java.security.NoSuchAlgorithmException;

/**
 * Makes the ciphers and digests of the archive coders by name, and sets them up.
 */
final class CryptoFactory {
  private CryptoFactory() {
  }

  /** A cipher by name; "AES256" (and AES128, AES192) is AES, the key size following the key. */
  static SymmetricAlgorithm createCipher(String name) {
    return new SymmetricAlgorithm(name.replaceFirst("(?i)^aes(128|192|256)$", "aes"), null);
  }

  /** The chaining mode: SymmetricAlgorithm.CBC, ECB, OFB or CFB. */
  static void setOperation(SymmetricAlgorithm c, int mode) {
    c.mode = mode;
  }

  /**
   * The padding: 1 none, 2 PKCS #7, 3 zeros. Zeros are left on the decrypted data, and the data
   * to encrypt must come in whole blocks, as a 7-Zip coder's does.
   */
  static void setMode(SymmetricAlgorithm c, int padding) {
    c.padding = padding == 2 ? "PKCS5Padding" : "NoPadding";
  }

  /** A digest by name: "sha-1", "sha256" and the other JDK names, with or without the dash. */
  static MessageDigest createDigest(String name) throws CryptoException {
    try {
      return new MessageDigest(java.security.MessageDigest.getInstance(name.toUpperCase().replaceFirst("^SHA-?(\\d+)$", "SHA-$1")));
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException("Unknown digest " + name + ".", e);
    }
  }

  /** The value of a finished digest. */
  static byte[] getDigest(MessageDigest d) {
    return d.value;
  }
}
