package AltaVia;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a payload as a compact JWS (RFC 7515), or verifies one and gives its payload. The signing id
 * picks the algorithm: 0 HS256, 1 HS384, 2 HS512, 3 RS256, 4 RS384, 5 RS512, 6 ES256, 7 ES384, 8 ES512.
 * The key is the HMAC secret, or a PEM or DER key: PKCS#8 private to sign, public (or a certificate, or
 * the certificate given to setParams) to verify. A token is verified only under the algorithm set.
 */
class JwsSigner extends FipsConfig {
  private static final String[] ALGORITHMS = {"HS256", "HS384", "HS512", "RS256", "RS384", "RS512", "ES256", "ES384", "ES512"};

  private int signingId;
  private byte[] key = EMPTY_BYTES;
  private byte[] input = EMPTY_BYTES;
  private String payload = "";
  private String output = "";
  private RevocationRequest certificate;
  private Vector headers = new Vector();
  private final JoseBase header = new JoseBase() {
    @Override
    protected void addHeaderParams(Vector v) {
      addParam(v, "alg", ALGORITHMS[signingId], JsonValueType.STRING);
    }
  };

  public JwsSigner(Object listener, Object parent) {
    super(parent);
  }

  public void setSigningId(int signingId) { this.signingId = signingId; }
  public void setKey(byte[] key) { this.key = key; }
  public byte[] getKey() { return key; }
  public void setPayload(String payload) { this.payload = payload; }
  /** The compact JWS to verify. */
  public void setInput(byte[] input) { this.input = input; }
  /** The JWS after sign(), the payload after verify(). */
  public String getOutput() { return output; }
  /** The header parameters of the token last verified. */
  public Vector getHeaders() { return headers; }
  /** The certificate whose public key verifies; null to take it from the key. */
  public void setParams(RevocationRequest certificate) { this.certificate = certificate; }
  public void addParam(String name, String value, int flags) { header.addParam(name, value, flags); }
  public String property(PropertyRequest prop) { return handleProperty(prop); }

  public void reset() {
    signingId = 0;
    key = input = EMPTY_BYTES;
    payload = output = "";
    certificate = null;
    headers = new Vector();
    header.reset();
  }

  public void sign() {
    String alg = ALGORITHMS[signingId];
    String data = StringUtils.base64UrlEncode(HeaderUtil.toBytes(header.toJson())) + "." + StringUtils.base64UrlEncode(HeaderUtil.toBytes(payload));
    try {
      Key k = alg.startsWith("HS") ? new SecretKeySpec(key, "HMAC") : CertificateLoader.readKey(key, family(alg), true);
      output = data + "." + StringUtils.base64UrlEncode(sign(alg, k, HeaderUtil.toBytes(data)));
    } catch (GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
      throw new JoseException(306, "Could not sign: " + JoseException.describe(e));
    }
  }

  public void verify() {
    String[] parts = HeaderUtil.toText(input).split("\\.", -1);
    if (parts.length != 3) {
      throw new JoseException(305, "The input is not a compact JWS.");
    }
    String alg = ALGORITHMS[signingId];
    boolean valid;
    try {
      headers = JoseBase.parseParams(HeaderUtil.toText(Base64.getUrlDecoder().decode(parts[0])));
      if (!alg.equals(JoseBase.find(headers, "alg"))) {
        throw new JoseException(306, "The token is not signed with " + alg + ".");
      }
      Key k = alg.startsWith("HS") ? new SecretKeySpec(key, "HMAC")
          : certificate != null ? certificate.getCertificate().getPublicKey() : CertificateLoader.readKey(key, family(alg), false);
      valid = verify(alg, k, HeaderUtil.toBytes(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]));
      output = HeaderUtil.toText(Base64.getUrlDecoder().decode(parts[1]));
    } catch (GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
      throw new JoseException(306, "Could not verify the signature: " + JoseException.describe(e));
    }
    if (!valid) {
      output = "";
      throw new JoseException(306, "The signature is not valid.");
    }
  }

  private static String family(String alg) {
    return alg.startsWith("RS") ? "RSA" : "EC";
  }

  /** The JDK algorithm of a JWS one: HS256 HmacSHA256, RS256 SHA256withRSA, ES256 ECDSA with R and S side by side. */
  private static String jdkName(String alg) {
    String bits = alg.substring(2);
    return alg.startsWith("HS") ? "HmacSHA" + bits : "SHA" + bits + (alg.startsWith("RS") ? "withRSA" : "withECDSAinP1363Format");
  }

  /** Signs data with a JWS algorithm (HS*, RS*, ES*). */
  static byte[] sign(String alg, Key key, byte[] data) throws GeneralSecurityException {
    if (alg.startsWith("HS")) {
      Mac mac = Mac.getInstance(jdkName(alg));
      mac.init(key);
      return mac.doFinal(data);
    }
    Signature s = Signature.getInstance(jdkName(alg));
    s.initSign((PrivateKey) key);
    s.update(data);
    return s.sign();
  }

  /** Whether signature is that of data under a JWS algorithm. */
  static boolean verify(String alg, Key key, byte[] data, byte[] signature) throws GeneralSecurityException {
    if (alg.startsWith("HS")) {
      return MessageDigest.isEqual(sign(alg, key, data), signature);
    }
    Signature s = Signature.getInstance(jdkName(alg));
    s.initVerify((PublicKey) key);
    s.update(data);
    return s.verify(signature);
  }
}
