/*
 * Builds, signs, encrypts, decrypts and verifies JWTs using a JWE encryptor and a JWS signer,
 * which share the key and payload setters here. An outgoing payload comes from InputMessage when
 * it is non-empty; otherwise it is built as JSON from the individual claim buffers and the extra
 * claim list, and the signed or encrypted token is stored in jwt. An incoming token is read from
 * InputMessage, or from jwt when InputMessage is empty, and the result goes to outputMessage.
 * Plain claim JSON is then parsed back into the claim buffers, reported to the listener and
 * checked against the Expected* values. handleProperty routes string-named properties to this
 * object, the encryptor, the signer or the parent configuration.
 */
package AltaVia;

import java.util.Vector;

public class JwtProcessor extends FipsConfig {

  /**
   * Holds the last token produced. It is also the token read when inputMessage is empty, and the
   * value OutputMessage returns when outputMessage is empty.
   */
  private TextBuffer jwt;
  /**
   * When non-empty, it replaces the claim-built payload on sign and encrypt, and it replaces jwt
   * as the token to decrypt or verify.
   */
  private TextBuffer inputMessage;
  /**
   * Decoded payload of the last decrypt or verify; sign and encrypt clear it so the OutputMessage
   * query falls back to jwt.
   */
  private TextBuffer outputMessage;

  private TextBuffer audClaim;
  private TextBuffer expClaim;
  private TextBuffer iatClaim;
  private TextBuffer issClaim;
  private TextBuffer jtiClaim;
  private TextBuffer nbfClaim;
  private TextBuffer subClaim;

  /**
   * ClaimEntry items written after the registered claims when building; every top-level member is
   * added again on each parse.
   */
  private Vector claimList;
  /**
   * NameValueSetting pairs copied into the signer or encryptor before each sign or encrypt, then
   * replaced by the received headers after decrypt or verify.
   */
  private Vector headerList;

  /**
   * Each non-empty expected value must equal the matching claim buffer once parsing ends, or
   * parseClaims throws; an empty value means that claim is not checked.
   */
  private TextBuffer expectedAudience;
  private TextBuffer expectedExp;
  private TextBuffer expectedIssuer;
  private TextBuffer expectedSubject;
  private TextBuffer expectedNotBefore;
  private TextBuffer expectedIssuedAt;
  private TextBuffer expectedJwtId;

  private SourceListener listener;
  private JweEncryptor encryptor;
  private JwsSigner signer;
  /**
   * Splits audClaim into the aud array when building and joins a parsed aud array back into
   * audClaim; the constructor sets it to a semicolon.
   */
  private TextBuffer audienceDelimiter;

  /**
   * When true, a single audience is written as a bare JSON string instead of a one-element array.
   */
  private boolean audienceAsString;
  /**
   * Set to true by the last decrypt and to false by the last verify. It picks which component
   * answers shared property queries and the IsSigned and IsEncrypted queries.
   */
  private boolean isEncrypted;
  private boolean validateClaimTime;
  private boolean escapeForwardSlashes;

  private RevocationRequest encryptParams;
  private RevocationRequest signParams;
  private RevocationRequest encryptParamsOut;

  /**
   * The listener is kept only if it is a SourceListener, so onError and onClaim do nothing
   * otherwise; the raw object is still handed to both components.
   */
  public JwtProcessor(Object listener, Object parent) {
    super(parent);

    jwt = new TextBuffer();
    inputMessage = new TextBuffer();
    outputMessage = new TextBuffer();
    audClaim = new TextBuffer();
    expClaim = new TextBuffer();
    iatClaim = new TextBuffer();
    issClaim = new TextBuffer();
    jtiClaim = new TextBuffer();
    nbfClaim = new TextBuffer();
    subClaim = new TextBuffer();
    claimList = new Vector();
    headerList = new Vector();
    expectedAudience = new TextBuffer();
    expectedExp = new TextBuffer();
    expectedIssuer = new TextBuffer();
    expectedSubject = new TextBuffer();
    expectedNotBefore = new TextBuffer();
    expectedIssuedAt = new TextBuffer();
    expectedJwtId = new TextBuffer();
    audienceDelimiter = new TextBuffer();

    if (listener instanceof SourceListener) {
      this.listener = (SourceListener) listener;
    }

    encryptor = new JweEncryptor(listener, parent);
    signer = new JwsSigner(listener, parent);
    // Must follow the creation of encryptor and signer, because resetState calls reset on both of
    // them.
    resetState();

    audienceDelimiter.set(";");
    validateClaimTime = false;
  }

  public void setAudClaim(String s) {
    audClaim.set(s);
  }

  public void setExpClaim(String s) {
    expClaim.set(s);
  }

  public void setIatClaim(String s) {
    iatClaim.set(s);
  }

  public void setIssClaim(String s) {
    issClaim.set(s);
  }

  public void setJtiClaim(String s) {
    jtiClaim.set(s);
  }

  public void setNbfClaim(String s) {
    nbfClaim.set(s);
  }

  public void setSubClaim(String s) {
    subClaim.set(s);
  }

  public void setEncryptionId(int encryptionId) {
    encryptor.setEncryptionId(encryptionId);
  }

  public void setKeyLength(int keyLength) {
    encryptor.setKeyLength(keyLength);
  }

  public void setSigningId(int signingId) {
    signer.setSigningId(signingId);
  }

  public void setEncryptionKey(String encryptionKey) {
    encryptor.setKey(encryptionKey);
  }

  /**
   * The same raw key reaches both components, whereas setEncryptionKey only reaches the encryptor.
   */
  public void setKey(byte[] key) {
    encryptor.setKey(key);
    signer.setKey(key);
  }

  /**
   * encryptJwt and signJwt overwrite this payload from writePayload before they run, so it only
   * lasts until the next sign or encrypt.
   */
  public void setPayload(String payload) {
    encryptor.setPayload(payload);
    signer.setPayload(payload);
  }

  public void setJwt(String s) {
    jwt.set(s);
  }

  @Override
  protected String handleProperty(PropertyRequest prop) throws JoseException {
    // These settings apply to both components: a set is passed to both so they stay in step, and a
    // query is answered by the component that ran the last operation.
    if (prop.is("CloseInputStreamAfterProcess") ||
        prop.is("CloseOutputStreamAfterProcess") ||
        prop.is("KeyEncoding") ||
        prop.is("StrictValidation") ||
        prop.is("SerializationMethod") ||
        prop.is("RawHeader"))
    {
      if (prop.isQuery()) {
        return isEncrypted ? encryptor.property(prop) : signer.property(prop);
      }
      encryptor.property(prop);
      signer.property(prop);
    }
    else if (prop.is("PBES2Count") ||
        prop.is("PBES2SaltLength") ||
        prop.is("CompressionAlgorithm") ||
        prop.is("PartyUInfo") ||
        prop.is("PartyVInfo"))
    {
      // Encryption-only settings are forwarded for both queries and sets, and the encryptor's
      // answer is returned.
      return encryptor.property(prop);
    }
    else if (prop.is("IssuerCerts") ||
        prop.is("IncludeCertificateFormat") ||
        prop.is("AllowedSigningAlgorithms"))
    {
      // Signing-only settings are forwarded to the signer for both queries and sets.
      return signer.property(prop);
    }
    else if (prop.is("AudienceDelimiter")) {
      if (prop.isQuery()) {
        return audienceDelimiter.get();
      }
      audienceDelimiter.set(prop.getString());
    }
    else if (prop.is("AudienceAsString")) {
      if (prop.isQuery()) {
        // Boolean properties come back as the text true or false through string concatenation.
        return "" + audienceAsString;
      }
      audienceAsString = prop.getBoolean();
    }
    else if (prop.is("InputMessage")) {
      if (prop.isQuery()) return inputMessage.get();
      inputMessage.set(prop.getString());
    }
    else if (prop.is("OutputMessage") && prop.isQuery()) {
      // Only queries are handled here. A set of OutputMessage, IsSigned, IsEncrypted,
      // SignAndEncrypt or DecryptAndVerify fails these conditions and falls through to the parent
      // handler.
      return getOutputJwt();
    }
    else if (prop.is("ValidateClaimTime")) {
      if (prop.isQuery()) {
        return "" + validateClaimTime;
      }
      validateClaimTime = prop.getBoolean();
    }
    else if (prop.is("IsSigned") && prop.isQuery()) {
      return "" + !isEncrypted;
    }
    else if (prop.is("IsEncrypted") && prop.isQuery()) {
      return "" + isEncrypted;
    }
    else if (prop.is("ExpectedAudience")) {
      if (prop.isQuery()) {
        return expectedAudience.get();
      }
      expectedAudience.set(prop.getString());
    }
    else if (prop.is("ExpectedExp")) {
      if (prop.isQuery()) {
        return expectedExp.get();
      }
      expectedExp.set(prop.getString());
    }
    else if (prop.is("ExpectedIssuer")) {
      if (prop.isQuery()) {
        return expectedIssuer.get();
      }
      expectedIssuer.set(prop.getString());
    }
    else if (prop.is("ExpectedSubject")) {
      if (prop.isQuery()) {
        return expectedSubject.get();
      }
      expectedSubject.set(prop.getString());
    }
    else if (prop.is("ExpectedNotBefore")) {
      if (prop.isQuery()) {
        return expectedNotBefore.get();
      }
      expectedNotBefore.set(prop.getString());
    }
    else if (prop.is("ExpectedIssuedAt")) {
      if (prop.isQuery()) {
        return expectedIssuedAt.get();
      }
      expectedIssuedAt.set(prop.getString());
    }
    else if (prop.is("ExpectedJWTId")) {
      if (prop.isQuery()) return expectedJwtId.get();
      expectedJwtId.set(prop.getString());
    }
    else if (prop.is("EscapeForwardSlashes")) {
      if (prop.isQuery()) return escapeForwardSlashes + "";
      escapeForwardSlashes = prop.getBoolean();
    }
    else if (prop.is("SignAndEncrypt") && prop.isQuery()) {
      // Querying this name runs the whole operation and returns an empty string; the results are
      // read through OutputMessage and other properties.
      signAndEncrypt();
    }
    else if (prop.is("DecryptAndVerify") && prop.isQuery()) {
      decryptAndVerify();
    }
    else if (prop.is("EncryptionKey")) {
      if (prop.isQuery()) {
        // Keys are converted between text and bytes with HeaderUtil in both directions.
        return HeaderUtil.toText(encryptor.getKey());
      }
      encryptor.setKey(HeaderUtil.toBytes(prop.getString()));
    }
    else if (prop.is("SignatureKey")) {
      if (prop.isQuery()) {
        return HeaderUtil.toText(signer.getKey());
      }
      signer.setKey(HeaderUtil.toBytes(prop.getString()));
    }
    else {
      return super.handleProperty(prop);
    }
    return "";
  }

  public void decrypt() {
    decryptJwt();
  }

  public void encrypt() {
    encryptJwt();
  }

  public void sign() {
    signJwt();
  }

  public void verify() {
    verifyJwt();
  }

  /**
   * Signs the payload, then encrypts the signed token with a cty header of JWT, and finally puts
   * back the caller's InputMessage. Example: with InputMessage empty, the claims are signed into
   * jwt. jwt is then copied to InputMessage, so writePayload uses it verbatim, and the JWE result
   * replaces jwt. The cty entry stays in headerList after the call.
   */
  public void signAndEncrypt() {
    String input = inputMessage.get();
    sign();
    inputMessage.set(jwt.get());
    addHeader("cty", "JWT", JsonValueType.STRING);
    encrypt();
    inputMessage.set(input);
  }

  public void decryptAndVerify() {
    // decrypt stores a signed inner token in jwt, which the check below then requires; otherwise
    // it throws error 201.
    decrypt();
    if (!isSignedJwt(outputMessage.get())) {
      throw new JoseException(
        201,
        "Cannot find the signature after the decryption.");
    }
    String input = inputMessage.get();
    // Emptying InputMessage makes getEncodedJwt fall back to jwt, which holds the inner signed
    // token.
    inputMessage.clear();
    verify();
    inputMessage.set(input);
  }

  public void addHeader(String name, String value, int valueType) {
    // The queued header is applied on the next sign or encrypt, and is discarded when a decrypt or
    // verify replaces headerList.
    JoseBase.addParam(headerList, name, value, valueType);
  }

  /**
   * Empties the claims, messages, headers, expected values and both components.
   * escapeForwardSlashes returns to true, while audienceDelimiter and validateClaimTime keep their
   * values.
   */
  private void resetState() throws JoseException {
    audClaim.clear();
    expClaim.clear();
    iatClaim.clear();
    issClaim.clear();
    jtiClaim.clear();
    nbfClaim.clear();
    subClaim.clear();
    inputMessage.clear();
    outputMessage.clear();
    jwt.clear();
    claimList.clear();
    headerList.clear();
    expectedAudience.clear();
    expectedExp.clear();
    expectedIssuer.clear();
    expectedIssuedAt.clear();
    expectedNotBefore.clear();
    expectedSubject.clear();
    expectedJwtId.clear();
    encryptor.reset();
    signer.reset();
    audienceAsString = false;
    isEncrypted = false;
    escapeForwardSlashes = true;
  }

  private void writePayload(TextBuffer sb) {
    // An explicit InputMessage takes priority over the claim buffers.
    if (inputMessage.length() > 0) {
      sb.set(inputMessage.get());
    }
    else {
      buildClaims(sb);
    }
  }

  private String getEncodedJwt() {
    return inputMessage.length() > 0 ? inputMessage.get() : jwt.get();
  }

  private String getOutputJwt() {
    return outputMessage.length() > 0 ? outputMessage.get() : jwt.get();
  }

  /**
   * Copies the queued headers into the encryptor, builds the payload, encrypts it and stores the
   * token in jwt.
   */
  private void encryptJwt() {
    for (int i = 0; i < headerList.size(); i++) {
      NameValueSetting pair = (NameValueSetting) headerList.get(i);
      encryptor.addParam(pair.getKey(), pair.getValue(), pair.getFlags());
    }
    encryptor.setParams(encryptParamsOut);

    TextBuffer sb = new TextBuffer();
    writePayload(sb);
    encryptor.setPayload(sb.get());
    encryptor.encrypt();
    jwt.set(encryptor.getOutput());
    // Clearing outputMessage makes an OutputMessage query return the new token.
    outputMessage.clear();
  }

  private void decryptJwt() {
    String encodedJwt = getEncodedJwt();
    // An empty token raises error 301 before the encryptor is touched.
    if (lengthOf(encodedJwt) <= 0) {
      throw new JoseException(
        301,
        "EncodedJWT must be set before attempting this operation.");
    }

    encryptor.setParams(encryptParams);
    encryptor.setInput(HeaderUtil.toBytes(encodedJwt));
    encryptor.decrypt();

    outputMessage.set(encryptor.getOutput());
    // A nested signed or encrypted token is kept in jwt for a further step instead of being
    // parsed. Only a plain payload is parsed and validated as claims here.
    if (isEncryptedJwt(outputMessage.get()) || isSignedJwt(outputMessage.get())) {
      jwt.set(outputMessage.get());
    }
    else {
      parseClaims(outputMessage.get());
    }
    setHeaders(encryptor.getHeaders());
    // Marks the state as encrypted, so shared property queries are answered by the encryptor.
    isEncrypted = true;
  }

  /**
   * Same flow as encryptJwt, but with the signer: queued headers, then the payload, then the token
   * into jwt.
   */
  private void signJwt() {
    for (int i = 0; i < headerList.size(); i++) {
      NameValueSetting pair = (NameValueSetting) headerList.get(i);
      signer.addParam(pair.getKey(), pair.getValue(), pair.getFlags());
    }
    signer.setParams(encryptParams);

    TextBuffer sb = new TextBuffer();
    writePayload(sb);
    signer.setPayload(sb.get());

    signer.sign();
    jwt.set(signer.getOutput());
    outputMessage.clear();
  }

  /**
   * Unlike decryptJwt, the verified payload is always parsed as claims, so errors from claim
   * parsing and validation surface from this method.
   */
  private void verifyJwt() {
    String encodedJwt = getEncodedJwt();
    if (lengthOf(encodedJwt) <= 0) {
      throw new JoseException(
        301,
        "EncodedJWT must be set before attempting this operation.");
    }

    signer.setParams(signParams);
    signer.setInput(HeaderUtil.toBytes(encodedJwt));
    signer.verify();

    outputMessage.set(signer.getOutput());
    parseClaims(outputMessage.get());
    setHeaders(signer.getHeaders());
    isEncrypted = false;
  }

  private void addClaim(String name, String value, int valueType) {
    ClaimEntry claim = new ClaimEntry();
    claim.setName(name);
    claim.setValue(value);
    claim.setType(valueType);
    claimList.add(claim);
  }

  /**
   * Rebuilds headerList from the headers the component received, dropping any headers queued
   * before.
   */
  private void setHeaders(Vector headers) {
    headerList.clear();
    for (int i = 0; i < headers.size(); i++) {
      NameValueSetting pair = (NameValueSetting) headers.get(i);
      JoseBase.addParam(headerList, pair.getKey(), pair.getValue(), pair.getFlags());
    }
  }

  /**
   * Writes the registered claims in a fixed order (aud, exp, iat, nbf, iss, jti, sub), skipping
   * empty buffers, then every entry of claimList. exp, iat and nbf are written as JSON numbers;
   * the others are strings.
   */
  private void buildClaims(TextBuffer sb) {
    JsonWriter json = new JsonWriter(this, this);
    json.setEscapeForwardSlashes(escapeForwardSlashes);
    json.beginObject();
    if (audClaim.length() > 0) {
      PathStep step = new PathStep();
      // Example: aud "a;b" with delimiter ";" gives two entries and is written as ["a","b"]. aud
      // "a" gives ["a"], or the plain string "a" when audienceAsString is set.
      step.setSource(audClaim.get(), audienceDelimiter.get());
      step.setSplit(true);
      json.name("aud");
      int count = step.count();
      if (audienceAsString && count == 1) {
        json.writeValue(step.next(), JsonValueType.STRING);
      }
      else {
        json.beginArray();
        while (step.hasNext()) {
          json.writeValue(step.next(), JsonValueType.STRING);
        }
        json.endArray();
      }
    }

    if (expClaim.length() > 0) {
      json.writeField("exp", expClaim.get(), JsonValueType.NUMBER);
    }
    if (iatClaim.length() > 0) {
      json.writeField("iat", iatClaim.get(), JsonValueType.NUMBER);
    }
    if (nbfClaim.length() > 0) {
      json.writeField("nbf", nbfClaim.get(), JsonValueType.NUMBER);
    }
    if (issClaim.length() > 0) {
      json.writeField("iss", issClaim.get(), JsonValueType.STRING);
    }
    if (jtiClaim.length() > 0) {
      json.writeField("jti", jtiClaim.get(), JsonValueType.STRING);
    }
    if (subClaim.length() > 0) {
      json.writeField("sub", subClaim.get(), JsonValueType.STRING);
    }
    for (int i = 0; i < claimList.size(); i++) {
      ClaimEntry claim = (ClaimEntry) claimList.get(i);
      json.writeField(claim.getName(), claim.getValue(), claim.getType());
    }
    json.endObject();
    sb.set(json.getText());
  }

  /**
   * Walks the top-level members by 1-based position, using /json/[1] and then ../[2], ../[3] and
   * so on. Each member is added to claimList, copied into its buffer if it is a registered claim,
   * and reported to the listener. After the walk comes the optional time check, then the
   * expected-value checks.
   */
  private void parseClaims(String claims) {
    TextBuffer entryPath = new TextBuffer();
    TextBuffer sb = new TextBuffer();
    TextBuffer claimName = new TextBuffer();

    int arrayIndex = 1;
    claimList.clear();
    JsonWriter json = new JsonWriter(null, new Object());
    json.setInput(claims);
    json.setStrict(true);
    json.setMaxDepth(1);
    json.setLenient(true);

    try {
      json.parse();
    }
    catch (JoseException e) {
      sb.set("Failed to parse claims: ");
      sb.append(e.getMessage());
      throw new JoseException(302, sb.get());
    }

    sb.set("/json/[1]");
    boolean hasPath = json.hasPath(sb.get());
    while (hasPath) {
      String propValue = json.readString();
      int propType = json.readType();
      claimName.set(json.getElementName());
      addClaim(claimName.get(), propValue, propType);
      if (claimName.matches("iss")) {
        onClaim("iss", propValue, propType);
        issClaim.set(propValue);
      }
      else if (claimName.matches("sub")) {
        onClaim("sub", propValue, propType);
        subClaim.set(propValue);
      }
      else if (claimName.matches("aud")) {
        // The member's path is saved and restored in finally because reading the array entries
        // moves the cursor, and the sibling walk must resume from the aud member itself.
        sb.set(json.getCurrentPath());
        audClaim.clear();
        try {
          if (propType == JsonValueType.STRING) {
            audClaim.set(propValue);
          }
          else {
            // Example: aud ["x","y"] with delimiter ";" reads [1], then ../[2], and stops when
            // ../[3] is absent. audClaim becomes "x;y" and is reported as one string.
            boolean hasEntry = json.hasPath("[1]");
            int entryIndex = 1;
            while (hasEntry) {
              if (audClaim.length() > 0) {
                audClaim.append(audienceDelimiter.get());
              }
              audClaim.append(json.readString());
              entryPath.set("../[");
              entryPath.append(++entryIndex);
              entryPath.append(']');
              hasEntry = json.hasPath(entryPath.get());
            }
          }
          onClaim("aud", audClaim.get(), JsonValueType.STRING);
        }
        finally {
          json.moveTo(sb.get());
        }
      }
      else if (claimName.matches("exp")) {
        onClaim("exp", propValue, propType);
        expClaim.set(propValue);
      }
      else if (claimName.matches("nbf")) {
        onClaim("nbf", propValue, propType);
        nbfClaim.set(propValue);
      }
      else if (claimName.matches("iat")) {
        onClaim("iat", propValue, propType);
        iatClaim.set(propValue);
      }
      else if (claimName.matches("jti")) {
        onClaim("jti", propValue, propType);
        jtiClaim.set(propValue);
      }
      else {
        onClaim(claimName.get(), propValue, propType);
      }
      // Moves to the next sibling; the loop ends at the first position that has no member.
      sb.set("../[");
      sb.append(++arrayIndex);
      sb.append(']');
      hasPath = json.hasPath(sb.get());
    }

    // Runs only when ValidateClaimTime is on; a token that is either too early or expired raises
    // error 303.
    if (validateClaimTime) {
      if (validateTimeClaims() != 0) {
        throw new JoseException(
          303,
          "The JWT Claim is not within its validity period.");
      }
    }

    // A registered claim that is missing from the token leaves its buffer with the value it had
    // before parsing, and that value is what gets compared.
    validateClaim("Issuer", expectedIssuer, issClaim);
    validateClaim("Subject", expectedSubject, subClaim);
    validateClaim("Audience", expectedAudience, audClaim);
    validateClaim("Expiration Time", expectedExp, expClaim);
    validateClaim("Not Before", expectedNotBefore, nbfClaim);
    validateClaim("Issued At", expectedIssuedAt, iatClaim);
    validateClaim("JWT ID", expectedJwtId, jtiClaim);
  }

  /**
   * Runs the classifier on every call; the numeric type it reports decides the result.
   */
  private boolean isEncryptedJwt(String token) {
    JwtTypeResult jwtType = new JwtTypeResult();
    TokenClassifier.classify(token, jwtType);
    return jwtType.getType() == 5;
  }

  private boolean isSignedJwt(String token) {
    JwtTypeResult jwtType = new JwtTypeResult();
    TokenClassifier.classify(token, jwtType);
    return jwtType.getType() == 3;
  }

  // 0 when within the validity period, -1 when too early, 1 when expired
  private int validateTimeClaims() {
    // Claims are read as whole numbers with Long.parseLong, so non-numeric text throws
    // NumberFormatException, and zero or negative values count as absent. Example: with nbf 100
    // and exp 200, a current time of 150 gives 0, 250 gives 1 and 50 gives -1.
    long expValue = 0;
    long nbfValue = 0;

    if (expClaim.length() > 0) {
      expValue = Long.parseLong(expClaim.get());
    }
    if (nbfClaim.length() > 0) {
      nbfValue = Long.parseLong(nbfClaim.get());
    }
    // With neither bound set, the clock is never read.
    if (expValue <= 0 && nbfValue <= 0) {
      return 0;
    }

    long currentTimeValue = currentTimeSeconds();
    if (currentTimeValue < nbfValue) {
      return -1;
    }
    // A current time equal to exp still passes; only a strictly later time counts as expired.
    if (expValue > 0 && currentTimeValue > expValue) {
      return 1;
    }
    return 0;
  }

  /**
   * Throws error 304, naming the claim and both values, when an expected value is set and the
   * actual value does not match it; otherwise returns 0.
   */
  private int validateClaim(String type, TextBuffer expected, TextBuffer actual) {
    if (expected.length() > 0 && !expected.matches(actual.get())) {
      TextBuffer message = new TextBuffer();
      message.set("Invalid claim (%s): The expected value is '%s', but is '%s'", type, expected.get(), actual.get());
      throw new JoseException(304, message.get());
    }
    else {
      return 0;
    }
  }

  private long currentTimeSeconds() {
    long millis = System.currentTimeMillis();
    // Integer division truncates milliseconds to whole epoch seconds, which is the unit exp and
    // nbf are compared in.
    return millis / 1000;
  }

  @Override
  public void onError(int code, String message) {
    // Errors are forwarded only when a SourceListener was supplied at construction.
    if (listener != null) {
      listener.onError(code, message);
    }
  }

  /**
   * Called once for every parsed top-level claim; it does nothing without a SourceListener.
   */
  public void onClaim(String name, String value, int type) {
    if (listener != null) {
      listener.onClaim(name, value, type);
    }
  }
}
