/*
 * Signs and verifies data with DSA through a SignatureEngine built from the stored algorithm name;
 * setAlgorithm must come before setKey, which creates the engine that reset, encrypt and verify
 * use.
 */
package AltaVia;

public class DsaSigner implements CipherSession {
   SignatureEngine engine = null;
   KeyData key = new KeyData();
   private String algorithm = "";

   public void setAlgorithm(String algorithm) {
      this.algorithm = algorithm;
   }

   @Override
   public void setKey(KeyData key) throws CryptoException {
      // A new engine is built on each call, so a later setAlgorithm takes effect only at the next
      // setKey.
      this.engine = new SignatureEngine("DSA", this.algorithm);
      this.engine.init(key);
      this.key = key;
   }

   @Override
   public KeyData getKey() {
      return this.key;
   }

   @Override
   public void reset() {
      this.engine.reset();
   }

   @Override
   public byte[] encrypt(byte[] data, String hashName, int length) throws CryptoException {
      return this.engine.sign(data, hashName);
   }

   @Override
   public boolean verify(byte[] data, byte[] signature, String hashName) throws CryptoException {
      return this.engine.verify(signature, hashName, data);
   }
}
