package AltaVia;

import java.security.Key;

/**
 * Makes an RSA PKCS#1 v1.5 signature with the private key of a certificate store: hash id 2 SHA-256,
 * 3 SHA-384, 4 SHA-512.
 */
class RsaSigner {
  private int hashId = 2;
  private Key key;
  private byte[] data = FipsConfig.EMPTY_BYTES;
  private byte[] result;

  /** The listener and the owning component, as components take them; the signer uses neither. */
  public RsaSigner(Object listener, Object parent) {
  }

  public void setHashId(int hashId) { this.hashId = hashId; }

  /** Takes the private key from a certificate store (see CertificateLoader). */
  public void init(int certType, String store, String password, String subject) throws Exception {
    initWithOptions(certType, store, password, subject, "");
  }

  public void initWithOptions(int certType, String store, String password, String subject, String options) throws Exception {
    CertificateLoader loader = new CertificateLoader();
    loader.loadWithOptions(certType, store, password, subject, options);
    key = loader.getKey();
  }

  public void setData(String data) { this.data = HeaderUtil.toBytes(data); }

  public void sign() throws Exception {
    result = JwsSigner.sign("RS" + (256 + 128 * (hashId - 2)), key, data);
  }

  public byte[] getResult() { return result; }
}
