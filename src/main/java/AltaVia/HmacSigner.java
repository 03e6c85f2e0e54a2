package AltaVia;

import javax.crypto.spec.SecretKeySpec;

/**
 * Makes an HMAC: hash id 13 SHA-256, 14 SHA-384, 15 SHA-512.
 */
class HmacSigner {
  private int hashId = 13;
  private boolean urlSafe;
  private byte[] key = FipsConfig.EMPTY_BYTES;
  private byte[] data = FipsConfig.EMPTY_BYTES;
  private byte[] result;

  public void setHashId(int hashId) { this.hashId = hashId; }

  /** Whether getResult gives the MAC as base64url text rather than raw bytes. */
  public void setUrlSafe(boolean urlSafe) { this.urlSafe = urlSafe; }

  public void setKey(byte[] key) { this.key = key; }

  public void setData(String data) { this.data = HeaderUtil.toBytes(data); }

  public void sign() throws Exception {
    result = JwsSigner.sign("HS" + (256 + 128 * (hashId - 13)), new SecretKeySpec(key, "HMAC"), data);
  }

  public byte[] getResult() {
    return urlSafe ? HeaderUtil.toBytes(StringUtils.base64UrlEncode(result)) : result;
  }
}
