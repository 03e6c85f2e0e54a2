package AltaVia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a payload as a compact JWE (RFC 7516), or decrypts one and gives its payload. The encryption
 * id picks the key management algorithm, by JweHeader's ids: 0 RSA1_5, 1 RSA-OAEP, 2 RSA-OAEP-256,
 * 3 A128KW, 4 A192KW, 5 A256KW, 6 dir, 7 ECDH-ES, 8-10 ECDH-ES+A128KW/A192KW/A256KW, 14-16
 * PBES2-HS256+A128KW/HS384+A192KW/HS512+A256KW. The header parameter "enc" picks the content encryption
 * (A128CBC-HS256 when none is given; A*CBC-HS* or A*GCM), and "zip":"DEF" compresses the payload.
 * The key is the AES key (the content key itself for dir), the password for PBES2, or a PEM or DER RSA
 * or EC key: public (or a certificate, or the certificate given to setParams) to encrypt, PKCS#8
 * private to decrypt.
 * A token is decrypted only under the key management algorithm set.
 */
class JweEncryptor extends FipsConfig {
  private final JweHeader header = new JweHeader();
  private final SecureRandom random = new SecureRandom();
  private byte[] key = EMPTY_BYTES;
  private byte[] input = EMPTY_BYTES;
  private String payload = "";
  private String output = "";
  private RevocationRequest certificate;
  private Vector headers = new Vector();
  private int pbes2Count = 4096;
  private int pbes2SaltLength = 16;
  /** The highest PBES2 iteration count ("p2c") a token to decrypt may carry. */
  private static final int MAX_PBES2_COUNT = 1000000;

  public JweEncryptor(Object listener, Object parent) {
    super(parent);
  }

  public void setEncryptionId(int encryptionId) { header.setAlgorithmId(encryptionId); }
  /** The content key length in bytes, when not the one of the content encryption. */
  public void setKeyLength(int keyLength) { header.setKeyLength(keyLength); }
  public void setKey(String key) { this.key = HeaderUtil.toBytes(key); }
  public void setKey(byte[] key) { this.key = key; }
  public byte[] getKey() { return key; }
  public void setPayload(String payload) { this.payload = payload; }
  /** The compact JWE to decrypt. */
  public void setInput(byte[] input) { this.input = input; }
  /** The JWE after encrypt(), the payload after decrypt(). */
  public String getOutput() { return output; }
  /** The header parameters of the token last decrypted. */
  public Vector getHeaders() { return headers; }
  /** The recipient's certificate, whose public key encrypts; null to take it from the key. */
  public void setParams(RevocationRequest certificate) { this.certificate = certificate; }
  public String property(PropertyRequest prop) { return handleProperty(prop); }

  /** PBES2Count and PBES2SaltLength (bytes) for PBES2; CompressionAlgorithm ("DEF" or none); PartyUInfo and PartyVInfo ("[b64]" before base64url) for ECDH-ES. */
  @Override
  protected String handleProperty(PropertyRequest prop) {
    if (prop.is("PBES2Count")) {
      if (prop.isQuery()) return "" + pbes2Count;
      pbes2Count = prop.getInt();
    } else if (prop.is("PBES2SaltLength")) {
      if (prop.isQuery()) return "" + pbes2SaltLength;
      pbes2SaltLength = prop.getInt();
    } else if (prop.is("CompressionAlgorithm")) {
      if (prop.isQuery()) return header.getZipAlgorithm();
      header.setZipAlgorithm(prop.getString());
    } else if (prop.is("PartyUInfo")) {
      if (prop.isQuery()) return header.getAgreementPartyUInfo();
      header.setAgreementPartyUInfo(prop.getString());
    } else if (prop.is("PartyVInfo")) {
      if (prop.isQuery()) return header.getAgreementPartyVInfo();
      header.setAgreementPartyVInfo(prop.getString());
    } else {
      return super.handleProperty(prop);
    }
    return "";
  }

  /** Adds a header parameter; "alg", "enc" and "zip" set the algorithms. */
  public void addParam(String name, String value, int flags) {
    if (name.equals("alg")) {
      header.setAlgorithm(value);
    } else if (name.equals("enc")) {
      header.setEncryption(value);
    } else if (name.equals("zip")) {
      header.setZipAlgorithm(value);
    } else {
      header.addParam(name, value, flags);
    }
  }

  public void reset() {
    header.reset();
    key = input = EMPTY_BYTES;
    payload = output = "";
    certificate = null;
    headers = new Vector();
  }

  public void encrypt() {
    try {
      // For dir the key set is the content key itself; otherwise a fresh random content key of
      // header.getKeyLength() bytes.
      byte[] cek = header.isDirectAlgorithm() ? key : randomBytes(header.getKeyLength());
      byte[] encryptedKey = manageKey(header, Cipher.ENCRYPT_MODE, cek);
      // For ECDH-ES, manageKey returns the agreed key itself, not an encrypted one.
      if (header.getAlgorithmId() == 7) {
        // ECDH-ES: the agreed key is the content key, and the encrypted key is empty
        cek = encryptedKey;
        encryptedKey = EMPTY_BYTES;
      }
      // GCM takes a 96-bit IV; CBC takes one 16-byte AES block.
      byte[] iv = randomBytes(header.isAesGcmEncryption() ? 12 : 16);
      // manageKey has by now written epk, p2s and p2c into the header, so they are part of the
      // protected header and the AAD. Building this before manageKey would leave them out.
      String protectedHeader = StringUtils.base64UrlEncode(HeaderUtil.toBytes(header.toJson()));
      byte[] plain = HeaderUtil.toBytes(payload);
      if ("DEF".equals(header.getZipAlgorithm())) {
        plain = deflate(plain, true);
      }
      byte[] sealed = content(header, Cipher.ENCRYPT_MODE, cek, iv, HeaderUtil.toBytes(protectedHeader), plain);
      // content returns the ciphertext followed by the tag. GCM's tag is 16 bytes (128 bits);
      // CBC-HMAC's is half the content key, e.g. 32 bytes for a 64-byte A256CBC-HS512 key.
      int tagLength = header.isAesGcmEncryption() ? 16 : cek.length / 2;
      output = protectedHeader + "." + StringUtils.base64UrlEncode(encryptedKey) + "." + StringUtils.base64UrlEncode(iv) + "."
          + StringUtils.base64UrlEncode(Arrays.copyOf(sealed, sealed.length - tagLength)) + "."
          + StringUtils.base64UrlEncode(Arrays.copyOfRange(sealed, sealed.length - tagLength, sealed.length));
    } catch (GeneralSecurityException | IOException | IllegalArgumentException | ClassCastException e) {
      throw new JoseException(307, "Could not encrypt: " + JoseException.describe(e));
    }
  }

  public void decrypt() {
    // A limit of -1 keeps trailing empty parts, so a token with an empty last part still counts as
    // five parts. dir and ECDH-ES leave the second part empty.
    String[] parts = HeaderUtil.toText(input).split("\\.", -1);
    if (parts.length != 5) {
      throw new JoseException(305, "The input is not a compact JWE.");
    }
    JwtBuffers token = new JwtBuffers();
    try {
      headers = JoseBase.parseParams(HeaderUtil.toText(Base64.getUrlDecoder().decode(parts[0])));
      token.header.setAlgorithm(JoseBase.find(headers, "alg"));
      token.header.setEncryption(JoseBase.find(headers, "enc"));
      token.header.setZipAlgorithm(JoseBase.find(headers, "zip"));
      String epk = JoseBase.find(headers, "epk");
      if (epk != null) {
        JsonWriter r = new JsonWriter(null, null);
        r.setInput(epk);
        r.parse();
        token.header.setEphemeralKeyJson(r);
      }
      token.header.setAgreementPartyUBytes(decoded("apu"));
      token.header.setAgreementPartyVBytes(decoded("apv"));
      token.header.setP2sSalt(decoded("p2s"));
      String p2c = JoseBase.find(headers, "p2c");
      token.header.setP2c(p2c == null ? 0 : Integer.parseInt(p2c));
      // This check comes before any key is used, so a token can only be opened under the algorithm
      // set here, whatever its own "alg" says.
      if (token.header.getAlgorithmId() != header.getAlgorithmId()) {
        throw new JoseException(308, "The token is not encrypted with " + header.getAlgorithm() + ".");
      }
      Base64UrlCodec.decode(parts[1], token.encryptedKey);
      Base64UrlCodec.decode(parts[2], token.iv);
      Base64UrlCodec.decode(parts[3], token.cipherText);
      Base64UrlCodec.decode(parts[4], token.tag);
      byte[] cek = manageKey(token.header, Cipher.DECRYPT_MODE, token.encryptedKey.getBytes());
      // content takes the ciphertext and tag joined, in the same layout encrypt produces.
      token.cipherText.append(token.tag);
      // The AAD is the first part exactly as received, not re-encoded, so it matches the bytes the
      // sender authenticated.
      byte[] plain = content(token.header, Cipher.DECRYPT_MODE, cek, token.iv.getBytes(), HeaderUtil.toBytes(parts[0]),
          token.cipherText.getBytes());
      output = HeaderUtil.toText("DEF".equals(token.header.getZipAlgorithm()) ? deflate(plain, false) : plain);
    } catch (GeneralSecurityException | IOException | IllegalArgumentException | ClassCastException e) {
      throw new JoseException(307, "Could not decrypt: " + JoseException.describe(e));
    }
  }

  /** Encrypts the content key (giving the JWE encrypted key), or decrypts it (giving the content key). */
  private byte[] manageKey(JweHeader h, int mode, byte[] data) throws GeneralSecurityException {
    int id = h.getAlgorithmId();
    Cipher c;
    if (h.isDirectAlgorithm()) {
      // For dir the key length must equal the content key length exactly, e.g. 32 bytes for
      // A128CBC-HS256.
      if (key.length != h.getKeyLength()) {
        throw new InvalidKeyException(h.getEncryption() + " needs a key of " + h.getKeyLength() + " bytes.");
      }
      // dir carries no encrypted key.
      return mode == Cipher.ENCRYPT_MODE ? EMPTY_BYTES : key;
    } else if (h.isRsaAlgorithm()) {
      Key k = mode == Cipher.DECRYPT_MODE ? CertificateLoader.readKey(key, "RSA", true)
          : certificate != null ? certificate.getCertificate().getPublicKey() : CertificateLoader.readKey(key, "RSA", false);
      // RSA-OAEP (1) uses SHA-1 for both the digest and MGF1, and RSA-OAEP-256 (2) uses SHA-256.
      // RSA1_5 (0) takes no parameters.
      MGF1ParameterSpec mgf = id == 1 ? MGF1ParameterSpec.SHA1 : MGF1ParameterSpec.SHA256;
      c = Cipher.getInstance(id == 0 ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/OAEPPadding");
      c.init(mode, k, id == 0 ? null : new OAEPParameterSpec(mgf.getDigestAlgorithm(), "MGF1", mgf, PSource.PSpecified.DEFAULT));
      if (id == 0 && mode == Cipher.DECRYPT_MODE) {
        // RSA1_5 (RFC 7516 11.5): a key that does not decrypt gives a random content key, so it fails as a wrong tag does
        byte[] cek = randomBytes(h.getKeyLength());
        try {
          byte[] decrypted = c.doFinal(data);
          // A decrypted key of the wrong length is also replaced, so every failure leads to the
          // same tag mismatch.
          return decrypted.length == cek.length ? decrypted : cek;
        } catch (GeneralSecurityException e) {
          return cek;
        }
      }
    } else if (h.isAesKeyWrapAlgorithm()) {
      // Ids 3, 4 and 5 need keys of 16, 24 and 32 bytes.
      if (key.length != 8 * (id - 1)) {
        throw new InvalidKeyException(h.getAlgorithm() + " needs a key of " + 8 * (id - 1) + " bytes.");
      }
      c = Cipher.getInstance("AESWrap");
      c.init(mode, new SecretKeySpec(key, "AES"));
    } else if (h.isEcdhAlgorithm() || h.isPbes2Algorithm()) {
      byte[] kek = h.isEcdhAlgorithm() ? agree(h, mode) : pbes2(h, mode);
      // For plain ECDH-ES there is nothing to wrap: the derived key is the content key.
      if (id == 7) {
        return kek;
      }
      c = Cipher.getInstance("AESWrap");
      c.init(mode, new SecretKeySpec(kek, "AES"));
    } else {
      throw new JoseException(308, "Unsupported key management algorithm: " + h.getAlgorithm());
    }
    return c.doFinal(data);
  }

  /**
   * The key that ECDH-ES agrees (RFC 7518 4.6): with a new ephemeral key, written to the header as "epk", and the
   * recipient's public key to encrypt; with the header's "epk" and the private key to decrypt. The Concat KDF gives
   * the content key (ECDH-ES) or the AES key wrapping key.
   */
  private byte[] agree(JweHeader h, int mode) throws GeneralSecurityException {
    int id = h.getAlgorithmId();
    ECPrivateKey own;
    ECPublicKey other;
    if (mode == Cipher.ENCRYPT_MODE) {
      other = (ECPublicKey) (certificate != null ? certificate.getCertificate().getPublicKey() : CertificateLoader.readKey(key, "EC", false));
      KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
      g.initialize(other.getParams(), random);
      KeyPair pair = g.generateKeyPair();
      own = (ECPrivateKey) pair.getPrivate();
      ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
      // Coordinate width is the field size rounded up to whole bytes, e.g. 521 bits gives 66 bytes
      // for P-521.
      int size = (other.getParams().getCurve().getField().getFieldSize() + 7) / 8;
      EcKeyParams epk = new EcKeyParams();
      epk.setCurve(curve(size));
      // Coordinates are written at a fixed width, with leading zeros as needed.
      epk.setX(unsigned(w.getAffineX(), size), 0, size);
      epk.setY(unsigned(w.getAffineY(), size), 0, size);
      h.setEphemeralKey(epk);
    } else {
      own = (ECPrivateKey) CertificateLoader.readKey(key, "EC", true);
      EcKeyParams epk = h.getEphemeralKey();
      int size = (own.getParams().getCurve().getField().getFieldSize() + 7) / 8;
      // The epk curve must match the curve of the private key before a point is built from it.
      if (epk.getCurve() != curve(size)) {
        throw new InvalidKeyException("The token's epk is not on the curve of the key.");
      }
      other = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
          new ECPoint(new BigInteger(1, epk.getX()), new BigInteger(1, epk.getY())), own.getParams()));
    }
    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
    ka.init(own);
    ka.doPhase(other, true);
    byte[] z = ka.generateSecret();
    // Plain ECDH-ES derives the content key; ids 8, 9 and 10 derive wrapping keys of 16, 24 and 32
    // bytes.
    int length = id == 7 ? h.getKeyLength() : 8 * (id - 6);
    // AlgorithmID is "enc" for plain ECDH-ES and "alg" when a key is wrapped.
    byte[] alg = HeaderUtil.toBytes(id == 7 ? h.getEncryption() : h.getAlgorithm());
    byte[] u = h.getAgreementPartyUBytes();
    byte[] v = h.getAgreementPartyVBytes();
    // The 16 bytes cover the three 4-byte length prefixes plus the 4-byte SuppPubInfo, which holds
    // the key length in bits.
    byte[] otherInfo = ByteBuffer.allocate(16 + alg.length + u.length + v.length).putInt(alg.length).put(alg)
        .putInt(u.length).put(u).putInt(v.length).put(v).putInt(length * 8).array();
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    ByteArrayOutputStream derived = new ByteArrayOutputStream();
    // Each round hashes counter, Z and OtherInfo, counting from 1, and gives 32 bytes. A 64-byte
    // key takes two rounds; digest() resets sha for the next one.
    for (int round = 1; derived.size() < length; round++) {
      sha.update(ByteBuffer.allocate(4).putInt(round).array());
      sha.update(z);
      derived.writeBytes(sha.digest(otherInfo));
    }
    return Arrays.copyOf(derived.toByteArray(), length);
  }

  /**
   * The PBES2 key wrapping key (RFC 7518 4.8): PBKDF2 of the password with the salt alg, 0, "p2s", "p2c" times; to
   * encrypt, a new "p2s" and the count set go to the header first.
   */
  private byte[] pbes2(JweHeader h, int mode) throws GeneralSecurityException {
    int id = h.getAlgorithmId();
    if (mode == Cipher.ENCRYPT_MODE) {
      // The new salt and count go into the header before encrypt serializes it, so the recipient
      // can read them back.
      h.setP2sSalt(randomBytes(pbes2SaltLength));
      h.setP2c(pbes2Count);
    } else if (h.getP2c() > MAX_PBES2_COUNT) {
      throw new InvalidKeyException("The PBES2 iteration count " + h.getP2c() + " is over " + MAX_PBES2_COUNT + ".");
    }
    byte[] alg = HeaderUtil.toBytes(h.getAlgorithm());
    byte[] p2s = h.getP2sSalt();
    // The salt is the UTF-8 alg, one zero byte (left by copyOf's zero fill), then p2s.
    byte[] salt = Arrays.copyOf(alg, alg.length + 1 + p2s.length);
    System.arraycopy(p2s, 0, salt, alg.length + 1, p2s.length);
    // Ids 14, 15 and 16 select HmacSHA256, HmacSHA384 and HmacSHA512.
    SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA" + (256 + 128 * (id - 14)));
    // The key is 64*(id-12) bits: 128, 192 or 256.
    return f.generateSecret(new PBEKeySpec(HeaderUtil.toText(key).toCharArray(), salt, h.getP2c(), 64 * (id - 12))).getEncoded();
  }

  /** The epk curve (0 P-256, 1 P-384, 2 P-521, -1 other) of a curve whose coordinates take size bytes. */
  private static int curve(int size) {
    return size == 32 ? 0 : size == 48 ? 1 : size == 66 ? 2 : -1;
  }

  /** n as an unsigned big-endian integer of size bytes. */
  private static byte[] unsigned(BigInteger n, int size) {
    // toByteArray is two's complement and may carry an extra leading zero byte, e.g. 33 bytes for
    // a 32-byte coordinate whose top bit is set. Right-aligning the low bytes drops it and
    // left-pads shorter values.
    byte[] b = n.toByteArray();
    int length = Math.min(b.length, size);
    byte[] out = new byte[size];
    System.arraycopy(b, b.length - length, out, size - length, length);
    return out;
  }

  /** The base64url-decoded header parameter of the token last decrypted; empty when it has none. */
  private byte[] decoded(String name) {
    String value = JoseBase.find(headers, name);
    return value == null ? EMPTY_BYTES : Base64.getUrlDecoder().decode(value);
  }

  /** Encrypts data (giving ciphertext and tag) or decrypts ciphertext and tag, checking the tag first. */
  private static byte[] content(JweHeader h, int mode, byte[] cek, byte[] iv, byte[] aad, byte[] data) throws GeneralSecurityException {
    if (h.isAesGcmEncryption()) {
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(mode, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, iv));
      c.updateAAD(aad);
      return c.doFinal(data);
    }
    if (!h.isAesCbcHmacEncryption()) {
      throw new JoseException(308, "Unsupported content encryption: " + h.getEncryption());
    }
    // The first half of the content key is the HMAC key and the second the AES key, e.g. 16 and 16
    // for a 32-byte key.
    int half = cek.length / 2;
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(mode, new SecretKeySpec(cek, half, half, "AES"), new IvParameterSpec(iv));
    if (mode == Cipher.ENCRYPT_MODE) {
      byte[] ciphertext = c.doFinal(data);
      byte[] tag = cbcTag(cek, half, aad, iv, ciphertext);
      byte[] sealed = Arrays.copyOf(ciphertext, ciphertext.length + half);
      System.arraycopy(tag, 0, sealed, ciphertext.length, half);
      return sealed;
    }
    // The tag is checked before decryption, so an altered ciphertext never reaches the padding
    // check.
    byte[] ciphertext = Arrays.copyOf(data, data.length - half);
    if (!MessageDigest.isEqual(cbcTag(cek, half, aad, iv, ciphertext), Arrays.copyOfRange(data, ciphertext.length, data.length))) {
      throw new AEADBadTagException("The authentication tag does not match.");
    }
    return c.doFinal(ciphertext);
  }

  /** The AES-CBC-HMAC tag (RFC 7518 5.2.2.1): the first half of the HMAC of AAD, IV, ciphertext and the AAD's bit length. */
  private static byte[] cbcTag(byte[] cek, int half, byte[] aad, byte[] iv, byte[] ciphertext) throws GeneralSecurityException {
    // half selects the hash: 16 gives HmacSHA256, 24 HmacSHA384, 32 HmacSHA512.
    Mac mac = Mac.getInstance("HmacSHA" + half * 16);
    mac.init(new SecretKeySpec(cek, 0, half, "HMAC"));
    mac.update(aad);
    mac.update(iv);
    mac.update(ciphertext);
    // AL is the AAD's length in bits as a 64-bit big-endian number; the MAC is cut to its first
    // half bytes.
    return Arrays.copyOf(mac.doFinal(ByteBuffer.allocate(8).putLong(aad.length * 8L).array()), half);
  }

  /** Raw DEFLATE (RFC 1951), the JWE "zip":"DEF", one way or the other. */
  private static byte[] deflate(byte[] data, boolean compress) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // nowrap=true gives raw DEFLATE, with no zlib header or checksum.
    try (OutputStream z = compress ? new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true))
        : new InflaterOutputStream(out, new Inflater(true))) {
      z.write(data);
    }
    return out.toByteArray();
  }

  private byte[] randomBytes(int length) {
    byte[] b = new byte[length];
    random.nextBytes(b);
    return b;
  }
}
