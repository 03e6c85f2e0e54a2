package AltaVia;

import java.security.Key;

/**
 * Makes an ECDSA signature in the JWS form, R and S side by side (not DER): hash id 2 SHA-256,
 * 3 SHA-384, 4 SHA-512.
 */
class EcSigner {
  private int hashId = 2;
  private Key key;
  private byte[] data = FipsConfig.EMPTY_BYTES;
  private byte[] result;

  public void setHashId(int hashId) { this.hashId = hashId; }

  /** The EC private key. */
  public void setKey(Key key) { this.key = key; }

  public void setData(String data) { this.data = HeaderUtil.toBytes(data); }

  public void sign() throws Exception {
    result = JwsSigner.sign("ES" + (256 + 128 * (hashId - 2)), key, data);
  }

  public byte[] getResult() { return result; }
}
