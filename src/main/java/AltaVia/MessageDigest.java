package AltaVia;

/**
 * A message digest by block: update hashes a block and copies it to an output buffer when one is
 * given, finish hashes the last block and makes the value (read through CryptoFactory.getDigest).
 */
class MessageDigest {
  private final java.security.MessageDigest digest;
  byte[] value;

  MessageDigest(java.security.MessageDigest digest) {
    this.digest = digest;
  }

  public int update(byte[] input, int offset, int count, byte[] output, int outputOffset) {
    digest.update(input, offset, count);
    if (output != null) {
      System.arraycopy(input, offset, output, outputOffset, count);
    }
    return count;
  }

  public void finish(byte[] input, int offset, int count) {
    digest.update(input, offset, count);
    value = digest.digest();
  }
}
