package AltaVia;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;

/**
 * Loads a private key from a certificate store: a PKCS#12 (PFX) or JKS (types 4 and 5) key store, as a file
 * or as base64 text, or a PEM PKCS#8 private key, as a file or as the text itself. The system stores of Windows
 * (USER, MACHINE) are not there on this platform.
 */
class CertificateLoader {
  public static final int PFX_FILE = 2;
  public static final int PFX_BLOB = 3;
  public static final int PEM_FILE = 6;
  public static final int PEM_BLOB = RevocationRequest.PEM_BLOB;

  private Key key;

  /**
   * Loads the private key of the first entry whose certificate subject contains subject ("*": the first
   * key entry).
   */
  public void load(int certType, String store, String password, String subject) throws Exception {
    if (certType < PFX_FILE || certType > PEM_BLOB) {
      throw new JoseException("Unsupported certificate store type: " + certType);
    }
    byte[] data = certType % 2 == 0 ? Files.readAllBytes(Paths.get(store))
        : certType == PEM_BLOB ? HeaderUtil.toBytes(store) : Base64.getMimeDecoder().decode(store);
    if (certType >= PEM_FILE) {
      key = readKey(data, null, true);
      return;
    }
    char[] pwd = password == null ? new char[0] : password.toCharArray();
    KeyStore ks = KeyStore.getInstance(certType <= PFX_BLOB ? "PKCS12" : "JKS");
    ks.load(new ByteArrayInputStream(data), pwd);
    for (String alias : Collections.list(ks.aliases())) {
      Certificate cert = ks.getCertificate(alias);
      if (ks.isKeyEntry(alias) && ("*".equals(subject) || cert instanceof X509Certificate
          && ((X509Certificate) cert).getSubjectX500Principal().getName().toLowerCase().contains(subject.toLowerCase()))) {
        key = ks.getKey(alias, pwd);
        return;
      }
    }
    throw new JoseException("No private key found for subject \"" + subject + "\".");
  }

  /** As load; options name the security API to use, and the JDK's own is the only one here. */
  public void loadWithOptions(int certType, String store, String password, String subject, String options) throws Exception {
    load(certType, store, password, subject);
  }

  public Key getKey() {
    return key;
  }

  /**
   * Reads a key in PEM or DER form: a PKCS#8 private key, or a public key (X.509 SubjectPublicKeyInfo, or
   * a PEM certificate). family is "RSA" or "EC"; null tries both.
   */
  static Key readKey(byte[] data, String family, boolean isPrivate) throws GeneralSecurityException {
    String text = HeaderUtil.toText(data);
    if (text.contains("-----BEGIN")) {
      if (text.contains("CERTIFICATE")) {
        return new RevocationRequest(data).getCertificate().getPublicKey();
      }
      data = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
    }
    GeneralSecurityException error = null;
    for (String f : family != null ? new String[] { family } : new String[] { "RSA", "EC" }) {
      try {
        KeyFactory factory = KeyFactory.getInstance(f);
        return isPrivate ? factory.generatePrivate(new PKCS8EncodedKeySpec(data)) : factory.generatePublic(new X509EncodedKeySpec(data));
      } catch (InvalidKeySpecException e) {
        error = e;
      }
    }
    throw error;
  }
}
