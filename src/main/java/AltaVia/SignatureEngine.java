package AltaVia;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Signs and verifies with java.security.Signature. The JDK algorithm joins the hash name (the one
 * given, else the engine's, else SHA256) to the key algorithm, as in SHA256withDSA.
 */
class SignatureEngine {
   private final String keyAlgorithm;
   private final String hashAlgorithm;
   private KeyData key;
   private Signature signature;

   SignatureEngine(String keyAlgorithm, String hashAlgorithm) {
      this.keyAlgorithm = keyAlgorithm;
      this.hashAlgorithm = hashAlgorithm == null || hashAlgorithm.isEmpty() ? "SHA256" : hashAlgorithm;
   }

   void init(KeyData key) {
      this.key = key;
      this.reset();
   }

   /**
    * Drops the JDK signature object, so the next call makes a new one.
    */
   void reset() {
      this.signature = null;
   }

   byte[] sign(byte[] data, String hash) throws CryptoException {
      try {
         Signature s = this.signature(hash);
         s.initSign(this.key.privateKey);
         s.update(data);
         return s.sign();
      } catch (GeneralSecurityException e) {
         throw new CryptoException("Could not sign: " + e.getMessage(), e);
      }
   }

   boolean verify(byte[] signatureValue, String hash, byte[] data) throws CryptoException {
      try {
         Signature s = this.signature(hash);
         s.initVerify(this.key.publicKey);
         s.update(data);
         return s.verify(signatureValue);
      } catch (SignatureException e) {
         return false;
      } catch (GeneralSecurityException e) {
         throw new CryptoException("Could not verify: " + e.getMessage(), e);
      }
   }

   private Signature signature(String hash) throws GeneralSecurityException {
      String name = (hash == null || hash.isEmpty() ? this.hashAlgorithm : hash).replace("-", "").toUpperCase() + "with" + this.keyAlgorithm;
      if (this.signature == null || !this.signature.getAlgorithm().equals(name)) {
         this.signature = Signature.getInstance(name);
      }
      return this.signature;
   }
}
