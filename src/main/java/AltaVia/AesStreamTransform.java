/*
 * Encrypts or decrypts a stream with AES256 in CBC operation, reading 16-byte blocks from input 0
 * and writing the result to output 0. The key is either set directly or derived by deriveKey
 * through repeated SHA-256 hashing of salt, password and a counter. The salt and round exponent
 * come from parseHeader, which also replaces the IV that the constructor built from a SHA-1 digest
 * of time and random bytes. For decryption, parseHeader has to run before deriveKey and transform.
 */
package AltaVia;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Date;

/**
 * Transform to create AES256 encrypted streams.
 */
class AesStreamTransform extends AbstractStreamTransform {
  private boolean encrypting;
  private int blockSize = 16;
  private byte[] key;
  /**
   * Exponent of deriveKey's round count: 19 gives 1 << 19 = 524288 rounds. parseHeader overwrites
   * it with the six low bits of the first header byte.
   */
  private int workFactor = 19;
  /**
   * Only the first ivLength bytes are filled by generateIv or parseHeader; the remaining bytes
   * stay zero.
   */
  private byte[] iv = new byte[16];
  private int ivLength = 8;
  private int saltLength = 0;
  private byte[] salt = FipsConfig.EMPTY_BYTES;

  /**
   * Instantiate AesStreamTransform.
   *
   * @param encrypting do encrypting, false for decrypting.
   */
  public AesStreamTransform(boolean encrypting) {
    super(116459265L);
    this.encrypting = encrypting;
    try {
      // Runs with the default ivLength of 8, so only iv[0..7] come from the digest. The
      // CryptoException is rethrown as JoseException because the constructor declares no checked
      // exception.
      generateIv();
    } catch (CryptoException e) {
      throw new JoseException(e);
    }
  }

  @Override
  public void transform() throws JoseException {
    InputSource input = openInput(0);
    OutputSink output = openOutput(0);
    try {
      SymmetricAlgorithm c = CryptoFactory.createCipher("AES256");
      CryptoFactory.setOperation(c, SymmetricAlgorithm.CBC);
      c.setKey(key);
      c.setIV(iv);
      CryptoFactory.setMode(c, 3);
      javax.crypto.Cipher t = null;

      if (this.encrypting) {
        t = c.createEncryptor();
      } else {
        t = c.createDecryptor();
      }

      // Loop and process all data
      byte[] buffer = new byte[blockSize];
      byte[] outbuffer = new byte[blockSize];
      // Only a read that fills the whole block goes through update. The first shorter read ends
      // the loop and its bytes go to doFinal.
      int count = input.read(buffer, 0, blockSize);
      while (count == blockSize) {
        int len = 0;
        try {
          // update writes into outbuffer from offset 0 and returns how many bytes it produced,
          // which may be fewer than count.
          len = t.update(buffer, 0, count, outbuffer, len);
        } catch (Exception e) {
          throw new JoseException(e);
        }
        output.write(outbuffer, 0, len);

        // Next round...
        count = input.read(buffer, 0, blockSize);
      }

      // Process last block of data and finish stream...
      if (count > 0) {
        try {
          outbuffer = t.doFinal(buffer, 0, count);
        } catch (Exception e) {
          throw new JoseException(e);
        }
        output.write(outbuffer, 0, outbuffer.length);
      }
    } catch (CryptoException e) {
      throw new JoseException(e);
    }
  }

  @Override
  public boolean isStreamable() {
    return true;
  }

  @Override
  public void parseHeader(byte[] header) {
    int index = 0;
    saltLength = 0;
    workFactor = 0;
    for (int i = 0; i < this.salt.length; i++) {
      this.salt[i] = 0;
    }
    for (int i = 0; i < iv.length; i++) {
      iv[i] = 0;
    }

    byte b = header[index];
    this.workFactor = (b) & 0x3F;
    // With both flag bits clear, the header is this single byte: saltLength stays 0, iv stays all
    // zero and ivLength keeps its previous value.
    if ((b & 0xC0) == 0) {
      return;
    }

    // Example: bytes 0xD3, 0x2F give workFactor 0x13 = 19, saltLength 1 + 2 = 3 and ivLength 1 +
    // 15 = 16, so the salt is header[2..4] and the IV is header[5..20].
    this.saltLength = (b >> 7) & 0x01;
    this.ivLength = (b >> 6) & 0x01;
    index++;

    int l = header[index] & 0xFF;
    this.saltLength += (l >> 4);
    this.ivLength += l & 0x0F;
    index++;

    this.salt = new byte[saltLength];
    for (int i = 0; i < saltLength; i++) {
      this.salt[i] = header[index];
      index++;
    }

    for (int i = 0; i < ivLength; i++) {
      this.iv[i] = header[index];
      index++;
    }
  }

  private void generateIv() throws CryptoException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    MessageDigest d = CryptoFactory.createDigest("sha-1");
    byte[] temp = null;
    SecureRandom random = new SecureRandom();

    // Each of the 1000 rounds appends one time byte (write keeps only the low eight bits) and then
    // eight random bytes to baos. After each append, the whole accumulated buffer is hashed, so
    // later updates cover ever longer input.
    for (int i = 0; i < 1000; i++) {
      baos.write((int) (new Date().getTime()));
      temp = baos.toByteArray();
      d.update(temp, 0, temp.length, temp, 0);

      long l = random.nextLong();
      for (int j = 0; j < 8; j++) {
        // Shifts by 0 first and by 8 afterwards, so the eight writes emit l's bytes from lowest to
        // highest.
        l = l >> (j > 0 ? 8 : 0);
        baos.write((int) (l));
      }
      temp = baos.toByteArray();
      d.update(temp, 0, temp.length, temp, 0);
    }

    d.finish(FipsConfig.EMPTY_BYTES, 0, 0);
    byte[] digest = CryptoFactory.getDigest(d);
    for (int i = 0; i < ivLength; i++) {
      this.iv[i] = digest[i];
    }
  }

  public void setKey(byte[] key) {
    this.key = key;
  }

  public byte[] getKey() {
    return this.key;
  }

  public void deriveKey() throws CryptoException {
    MessageDigest d = CryptoFactory.createDigest("sha256");
    byte[] b = null;
    try {
      b = password.getBytes("UTF-16LE");
    } catch (UnsupportedEncodingException e1) {
      throw new JoseException(e1);
    }

    byte[] t = null;
    if (b.length > 8) {
      t = new byte[b.length];
    } else {
      t = new byte[8];
    }

    // number of hashing rounds
    long counter = 1L << workFactor;
    byte[] arr = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    for (long i = 0; i < counter; i++) {

      // update digest with salt
      d.update(salt, 0, saltLength, null, 0);

      // update digest with password
      d.update(b, 0, b.length, t, 0);

      // update digest with counter
      d.update(arr, 0, arr.length, t, 0);

      // increment 64 bit counter
      int j = 0;
      // Little-endian increment with carry: {0xFF, 0, …} becomes {0x00, 0x01, …}. The loop stops
      // at the first byte that does not wrap to zero, or after the eighth byte.
      do {
        arr[j]++;
      } while (arr[j++] == 0 && j < arr.length);
    }

    d.finish(FipsConfig.EMPTY_BYTES, 0, 0);
    // The key is the digest after all rounds, so it has the digest's length rather than a
    // caller-chosen one.
    this.key = CryptoFactory.getDigest(d);
  }
}
