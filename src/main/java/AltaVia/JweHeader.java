package AltaVia;

import java.util.Vector;

/**
 * Parses/Generates JWE header blocks.
 */
class JweHeader extends JoseBase {

  // Key management algorithm ID.
  private int algorithmId;
  // Content encryption algorithm ID.
  private int encryptionId;

  // The Zip algorithm - optional.
  private TextBuffer zipAlgorithm = new TextBuffer();
  /**
   * APU, APV and the PBES2 salt are kept as raw bytes and base64url encoded only when the header
   * is written.
   */
  private TextBuffer agreementPartyUInfo = new TextBuffer();
  private TextBuffer agreementPartyVInfo = new TextBuffer();
  private EcKeyParams ephemeralKey = new EcKeyParams();
  private TextBuffer p2sSalt = new TextBuffer();
  /**
   * Iteration count; 0 leaves p2c out of the header.
   */
  private int p2c;
  /**
   * Content key length in bytes; 0 or less falls back to the default for enc.
   */
  private int keyLength;

  public JweHeader() { 
    // After reset both IDs are 0, which name RSA1_5 and A128CBC-HS256, not "none" (-1).
    reset();

  }

  /**
   * Gets the integer algorithm ID.
   */
  public int getAlgorithmId() {  return algorithmId;  }

  /**
   * Gets the string algorithm name.
   */
  public String getAlgorithm() { return algorithmNameFromId(algorithmId); }
  
  /**
   * Sets the algorithm ID.
   */ 
  public void setAlgorithmId(int id) {  algorithmId = id; }
  
  /**
   * Sets the algorithm name.
   */
  public void setAlgorithm(String value) {  algorithmId = algorithmIdFromName(value); }

  public void setZipAlgorithm(String value) { zipAlgorithm.set(value); }
  public String getZipAlgorithm() { return zipAlgorithm.get(); }
  
  /**
   * Sets the agreement party U information.
   */
  public void setAgreementPartyUInfo(String s) { decodeBase64Into(s, agreementPartyUInfo); }
  public void setAgreementPartyUBytes(byte[] bytes) { agreementPartyUInfo.setBytes(bytes); }
  public byte[] getAgreementPartyUBytes() { return agreementPartyUInfo.getBytes(); }
  public String getAgreementPartyUInfo() { return agreementPartyUInfo.get(); }


  /**
   * Sets the agreement party V information.
   */
  public void setAgreementPartyVInfo(String s) { decodeBase64Into(s, agreementPartyVInfo); }
  public void setAgreementPartyVBytes(byte[] bytes) {  agreementPartyVInfo.setBytes(bytes); }
  public byte[] getAgreementPartyVBytes() {  return agreementPartyVInfo.getBytes(); }
  public String getAgreementPartyVInfo() { return agreementPartyVInfo.get(); }
  
  /**
   * Sets the ephemeral (one-time use) EC key. 
   */
  public void setEphemeralKeyJson(JsonWriter json) { readEcKey(json, ephemeralKey); }
  public void setEphemeralKey(EcKeyParams ecKey) { ephemeralKey.copyFrom(ecKey); }
  public void writeEphemeralKeyTo(TextBuffer b) { writeEcKey(ephemeralKey, b); }
  
  /**
  * Gets the ephemeral (one-time use) EC key.
  */
  public EcKeyParams getEphemeralKey() { return ephemeralKey; }
  
  /**
   * Sets the PBES2 key salt.
  */
  public void setP2sSalt(byte[] salt) { p2sSalt.setBytes(salt); }
  public byte[] getP2sSalt() { return p2sSalt.getBytes(); }
  
  /// <summary>
  /// Sets the PBES2 iteration count.
  /// </summary>
  public void setP2c(int iters) { p2c = iters; }
  public int getP2c() {  return p2c; }
  /**
   * An unrecognised name stores -1, so getEncryption returns "" and enc is left out of the header.
   */
  public void setEncryption(String value) {  setEncryptionId(encryptionIdFromName(value));   }
  public void setEncryptionId(int id) { encryptionId = id;  }
  public int getEncryptionId() { return encryptionId; }
  public String getEncryption() { return encryptionNameFromId(encryptionId); }

  @Override
  public void reset() {
    super.reset();
    this.zipAlgorithm.clear();
    agreementPartyUInfo.clear();
    agreementPartyVInfo.clear();
    ephemeralKey.clear();
    p2sSalt.clear();
    p2c = 0;
    algorithmId = 0;
    encryptionId = 0;
    keyLength = 0;
  }
  
  /**
   * Gets the encryption key length from enc_key_length, or the default key size from the encryption algorithm (enc).
   * @return Length of encryption (content encryption key) key.
   */
  public int getKeyLength()
  {
    // Example: with A256GCM and no length set this returns 32, while after setKeyLength(24) it
    // returns 24.
    return keyLength > 0 ? keyLength : getDefaultKeyLength();
  }

  /** Sets the content encryption key length in bytes; 0 for the default of the encryption algorithm. */
  public void setKeyLength(int length) { keyLength = length; }

  /**
   * Return the default key length from the encryption (enc) algorithm. 
   * @return Default encryption key length.
   */
  public int getDefaultKeyLength()
  {
    // Lengths are in bytes. The CBC-HMAC keys hold an HMAC key and an AES key of equal size, so
    // A128CBC-HS256 needs 16 + 16 = 32. Unknown IDs, including -1, get 16.
    switch (encryptionId) {
      /// AES128 = 128 bit MAC via SHA256, with 128 bit key.
      case 0: return 32;
      /// AES192 = 192 bit MAC via SHA384, with 192 bit key.
      case 1: return 48;
      /// AES256 = 256 bit MAC via SHA512, with 256 bit key.
      case 2: return 64;
      /// AES128-GCM = 128 bit AES GCM
      case 3: return  16;
      /// AES192-GCM = 192 bit AES GCM
      case 4: return 24;
      /// AES256-GCM = 256 bit AES GCM
      case 5: return 32;
      default:
        break;
    }
    return 16;
  }

  
  /**
   * Check if a PBES2 algorithm was selected.
   * @return true if the algorithm is a PBES2 algorithm, false otherwise.
   */
  public boolean isPbes2Algorithm()
  {
    // IDs 14 to 16 are the three PBES2 names; these ranges must stay in step with
    // algorithmIdFromName.
    return algorithmId == 14 || algorithmId == 15 || algorithmId == 16;
  }
  
  
  
  /**
   * Test if the direct algorithm was selected.
   */
  public boolean isDirectAlgorithm() {
    return algorithmId == 6;
  }
  
  public boolean isRsaAlgorithm() {
    return algorithmId == 0 || algorithmId == 1 || algorithmId == 2; 
  }
  
  // Test if an ECDH-ES algorithm was selected.
  public boolean isEcdhAlgorithm() {
    return algorithmId == 7 || algorithmId == 8 || algorithmId == 9 || algorithmId == 10;
  }

  /**
   * Test if an AES key wrap algorithm (A128KW, A192KW, A256KW) was selected.
   */
  public boolean isAesKeyWrapAlgorithm() {
    return algorithmId == 3 || algorithmId == 4 || algorithmId == 5;
  }
  
  // Check if the AES GCM key wrap algorithm was selected. 
  public boolean isAesGcmKwAlgorithm() {
    return algorithmId == 11 || algorithmId == 12 || algorithmId == 13;
  }
  
  public boolean isNoneAlgorithm() {
    return algorithmId == -1;
  }

  // Test if an AES GCM content encryption was selected.
  public boolean isAesGcmEncryption() {
    return encryptionId == 3 || encryptionId == 4 || encryptionId == 5;
  }

  /**
   * Check if the content encryption is AES CBC with HMAC. 
   * @return true if the content encryption is AES CBC. 
   */
  public boolean isAesCbcHmacEncryption() {
    return encryptionId == 0 || encryptionId == 1 || encryptionId == 2;
  }

  public boolean isNoEncryption() {
    return encryptionId == -1;
  }
  
  /**
   * Adds all JWE header fields to the passed vector.
   */
  @Override protected void addHeaderParams(Vector v) {
    // One buffer serves every value, and it is cleared before each use so nothing carries from one
    // param to the next.
    TextBuffer b = new TextBuffer();

    // ALG
    addParam(v, "alg", getAlgorithm(), JsonValueType.STRING);

    // ENC
    String enc = getEncryption();
    if (!StringUtils.isNullOrEmpty( enc)) {
      addParam(v, "enc", enc, JsonValueType.STRING);
    }

    // ZIP
    if (zipAlgorithm.length() > 0) 
      addParam(v, "zip", zipAlgorithm.get(), JsonValueType.STRING); 

    // EPK
    if (!ephemeralKey.isEmpty()) {
      b.clear();
      writeEphemeralKeyTo(b);
      addParam(v, "epk", b.get(), JsonValueType.OTHER);
    }
    
    // APU
    if (agreementPartyUInfo.length() > 0) {
      b.clear();
      Base64UrlCodec.encode(agreementPartyUInfo.getBytes(), 0, agreementPartyUInfo.length(), b);
      addParam(v, "apu", b.get(), JsonValueType.STRING);
    }

    // APV
    if (agreementPartyVInfo.length() > 0) {
      b.clear();
      Base64UrlCodec.encode(agreementPartyVInfo.getBytes(), 0, agreementPartyVInfo.length(), b);
      addParam(v, "apv", b.get(), JsonValueType.STRING);          
    }

    // PBES2 iteration count.
    if (p2c > 0) {
      b.clear();
      b.append(p2c);
      addParam(v, "p2c", b.get(), JsonValueType.NUMBER);
    }

    // PBES2 salt
    if (p2sSalt.length() > 0) {
      b.clear();
      Base64UrlCodec.encode(p2sSalt.getBytes(), 0, p2sSalt.length(), b);
      addParam(v,"p2s", b.get(), JsonValueType.STRING);  
    }
  }

@Override
public Object clone() throws CloneNotSupportedException {
	// super.clone copies the buffer and key references. Each is replaced with a fresh copy, so
	// setters on the clone leave this header untouched.
	JweHeader copy = (JweHeader) super.clone();
	copy.zipAlgorithm = copy(zipAlgorithm);
	copy.agreementPartyUInfo = copy(agreementPartyUInfo);
	copy.agreementPartyVInfo = copy(agreementPartyVInfo);
	copy.p2sSalt = copy(p2sSalt);
	copy.ephemeralKey = new EcKeyParams();
	copy.ephemeralKey.copyFrom(ephemeralKey);
	return copy;
}

private static TextBuffer copy(TextBuffer b) {
	TextBuffer copy = new TextBuffer();
	copy.append(b);
	return copy;
}

 /**
  * Writes an EcKeyParams object as a JSON string to a TextBuffer object. The
  * public key (x,y) values are always written; the private value (d) is
  * written when present.
  */
  public static void writeEcKey(EcKeyParams key, TextBuffer b) {
    
    // Get the Curve name
    int curveId = key.getCurve();
    String crv;
    // Curve IDs 0, 1, 2 and 10 must match those set by readEcKey; any other ID throws before b is
    // changed.
    if (curveId == 0)
      crv = "P-256";
    else if (curveId == 1)
      crv = "P-384";
    else if (curveId == 2)
      crv = "P-521";
    else if (curveId == 10)
      crv = "secp256k1";
    else
      throw new JoseException(101, "Invalid EC curve.");
    
    JsonWriter w = new JsonWriter(null, new Object());
    w.beginObject();
    w.writeField("kty", "EC", JsonValueType.STRING);
    w.writeField("crv", crv, JsonValueType.STRING);

    // Write the public (x,y) coordinates to the output writer. We 
    // Base64 encode the binary integers first. 
    TextBuffer b64 = new TextBuffer();
    byte[] cx = key.getX();
    Base64UrlCodec.encode(cx, 0, cx.length, b64);
    w.writeField("x", b64.get(), JsonValueType.STRING);
   
    byte[] cy = key.getY();
    b64.clear();
    Base64UrlCodec.encode(cy, 0, cy.length, b64);
    w.writeField("y", b64.get(), JsonValueType.STRING);

    // Write the private d value if present. 
    if (!key.isPublicOnly()) {
      byte[] d = key.getD();
      b64.clear();
      Base64UrlCodec.encode(d, 0, d.length, b64);
      w.writeField("d", b64.get(), JsonValueType.STRING);
    }
    w.endObject();
    // Appends rather than replaces, so callers clear b first.
    b.append(w.getText());
  }

  /**
   * Reads the JSON EC key header field, updating the given EcKey arg.
   */
  public static void readEcKey(JsonWriter reader, EcKeyParams key) {
    TextBuffer parentPath = new TextBuffer();
    TextBuffer path = new TextBuffer();
    TextBuffer name = new TextBuffer();
    TextBuffer value = new TextBuffer();
    TextBuffer b = new TextBuffer();
    // Index of the next element. It is bumped before the path is built, so the second pass looks
    // at "../[2]".
    int i = 1;

    // Remember the current path so it can be restored afterwards.
    parentPath.set(reader.getCurrentPath());

    // Point the path at the first element.
    path.set("[1]");

    // Advance to the first element of the containing JSON object.
    boolean more = reader.hasPath(path.get());
    
    // key is not cleared first, so fields missing from the JSON, and unknown names, leave key as
    // it was.
    while (more)
    {
      i += 1;

      // Get the current field name and value. 
      name.set(reader.getElementName());
      value.set(reader.readString());
      
      if (name.matches("kty"))
      {
        // A non-EC key type stops the walk. Fields read before it stay set, and the reader is
        // still moved back below.
        if (!value.matches("EC")) 
          break;
      }
      else if (name.matches("crv")) {
        // An unknown curve name leaves the key's curve unchanged.
        if (value.matches("P-256")) 
          key.setCurve(0);
        else if (value.matches("P-384")) 
            key.setCurve(1);
        else if (value.matches("P-521")) 
          key.setCurve(2);
        else if (value.matches("secp256k1")) 
          key.setCurve(10);
      }
      else if (name.matches("x")) {
        b.clear();
        Base64UrlCodec.decode(value.get(), b);
        key.setX(b.getBytes(), 0, b.length()); 
      }
      else if (name.matches("y")) {
        b.clear();
        Base64UrlCodec.decode(value.get(), b);
        key.setY(b.getBytes(), 0, b.length()); 
      }
      else if (name.matches("d")) {
        b.clear();
        Base64UrlCodec.decode(value.get(), b);
        key.setD(b.getBytes(), 0, b.length()); 
      }
      
      // Point the path to the next array element.
      path.set("../[");
      path.append(i);
      path.append(']');

      // Advance to the next array element.
      more = reader.hasPath(path.get());   
    }
    
    // Point JSON back at the containing object.
    reader.moveTo(parentPath.get());

    // Free some TextBuffers.
    value.clear();
    b.clear();
  }

   /**
   * Returns the JWE integer algorithm ID from a string value.
   */
  private static int algorithmIdFromName(String encName) {
    TextBuffer b = new TextBuffer();
    b.set(encName);
    // Returns -1 for any name not listed, which isNoneAlgorithm then reports as none.
    if (b.matches("RSA1_5"))
      return 0;
    if (b.matches("RSA-OAEP"))
      return 1;
    if (b.matches("RSA-OAEP-256"))
      return 2;
    if (b.matches("A128KW"))
      return 3;
    if (b.matches("A192KW"))
      return 4;
    if (b.matches("A256KW"))
      return 5;
    if (b.matches("dir")) 
      return 6;
    if (b.matches("ECDH-ES"))
      return 7;
    if (b.matches("ECDH-ES+A128KW"))
      return 8;
    if (b.matches("ECDH-ES+A192KW"))
      return 9;
    if (b.matches("ECDH-ES+A256KW"))
      return 10;
    if (b.matches("A128GCMKW"))
      return 11;
    if (b.matches("A192GCMKW"))
      return 12;
    if (b.matches("A256GCMKW"))
      return 13;
    if (b.matches("PBES2-HS256+A128KW")) 
      return 14;
    if (b.matches("PBES2-HS384+A192KW")) 
      return 15;
    if (b.matches("PBES2-HS512+A256KW")) 
      return 16;
    return -1;
  }

  // Returns the string algorithm name from the JWE integer algorithm ID. 
  private static String algorithmNameFromId(int algId) {
    // IDs 0-2 are RSA, 3-5 AES key wrap, 6 dir, 7-10 ECDH-ES, 11-13 AES-GCM key wrap and 14-16
    // PBES2; the is*Algorithm tests rely on these ranges.
    switch (algId) {
      case 0:
        return "RSA1_5";
      case 1:
        return "RSA-OAEP";
      case 2:
        return "RSA-OAEP-256";
      case 3:
        return "A128KW";
      case 4:
        return "A192KW";
      case 5:
        return "A256KW";
      case 6:
        return "dir";
      case 7:
        return "ECDH-ES";
      case 8:
        return "ECDH-ES+A128KW";
      case 9:
        return "ECDH-ES+A192KW";
      case 10:
        return "ECDH-ES+A256KW";
      case 11: 
        return "A128GCMKW";
      case 12: 
        return "A192GCMKW";
      case 13: 
        return "A256GCMKW";
      case 14: 
        return "PBES2-HS256+A128KW";
      case 15: 
        return "PBES2-HS384+A192KW";
      case 16: 
        return "PBES2-HS512+A256KW";
    }
    // Unknown IDs, including -1, give "".
    return "";
  }

  /**
   * Returns the JWE integer encryption ID from a string value.
   */
  private static int encryptionIdFromName(String alg) {
    TextBuffer b = new TextBuffer(); 
    b.set(alg);
    if (b.matches("A128CBC-HS256"))
      return 0;
    if (b.matches("A192CBC-HS384"))
      return 1;
    if (b.matches("A256CBC-HS512"))
      return 2;
    if (b.matches("A128GCM"))
      return 3;
    if (b.matches("A192GCM"))
        return 4;
    if (b.matches("A256GCM"))
      return 5;
    return -1;
  }

  // Returns the string Encryption name from JWE integer Encryption ID. 
  private static String encryptionNameFromId(int id) {
    switch (id) {
      case 0: return "A128CBC-HS256";
      case 1: return "A192CBC-HS384";
      case 2: return "A256CBC-HS512";
      case 3: return "A128GCM";
      case 4: return "A192GCM";
      case 5: return  "A256GCM";
    }
    return "";
  }

  // Sets the source value, after decoding a b64uri value if present. 
  private static void decodeBase64Into(String src, TextBuffer dest) {
    dest.set(src);
    // Only a leading "[b64]" or "[B64]" marks encoded input; the 5 prefix characters are dropped
    // and the rest decoded. Any other text is stored as given.
    if (dest.startsWith("[b64]") || dest.startsWith("[B64]")) {
      TextBuffer coded = new TextBuffer();
      coded.set(dest.substring(5));
      dest.clear();
      Base64UrlCodec.decode(coded.get(), dest);
    }
  }

}
