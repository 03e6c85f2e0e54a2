package AltaVia;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A signing key: the private key signs, the public key verifies.
 */
public class KeyData {
   PublicKey publicKey;
   PrivateKey privateKey;

   public KeyData() {
   }

   public KeyData(KeyPair pair) {
      this.publicKey = pair.getPublic();
      this.privateKey = pair.getPrivate();
   }
}
