/*
 * Holds settings for key generation and keyring handling and exposes them as named string
 * properties through handleProperty, which answers queries, applies assignments and passes unknown
 * names to ComponentBase. Most settings live in fields set by resetDefaults and the constructor,
 * while VersionHeader, KeyIdLength and the Preferred*Algorithms names read and write state held by
 * PgpUtil rather than by this object. The current key is set through setKeyring or changeKey,
 * which looks it up in keyringStore, and the key's signature notations are cached until the key
 * changes. Log, passphrase and error callbacks are filtered by logLevel where noted and forwarded
 * to an optional KeyEventListener.
 */
package AltaVia;

import java.util.Vector;

public class KeyGenerationOptions extends ComponentBase
{
  private TextBuffer keyring = new TextBuffer();
  /**
   * Source of the keys that changeKey looks up; it also holds the ContinueOnInvalidKey setting and
   * appears in the RawKeyData dump.
   */
  private KeyringStore keyringStore = new KeyringStore();
  /**
   * The current key; it is never null, because the constructor creates one and setKeyring
   * substitutes a new PgpKey for null.
   */
  private PgpKey keyringKey;
  private TextBuffer keyBuffer = new TextBuffer();
  private TextBuffer keyBuffer2 = new TextBuffer();
  private int publicKeyLength;
  private int dsaPublicSubKeyLength;
  private int keyUsage;
  private int subkeyUsage;
  private TextBuffer publicKeySignatureHashAlgorithm = new TextBuffer();
  private TextBuffer keyEncryptionAlgorithm = new TextBuffer();
  private TextBuffer publicKeyAlgorithm = new TextBuffer();
  private TextBuffer subKeyAlgorithm = new TextBuffer();
  private TextBuffer curve = new TextBuffer();
  private TextBuffer subkeyCurve = new TextBuffer();
  private int keyValidityTime;
  private int logLevel;
  private boolean importAllKeys;
  private TextBuffer publicKeyringFile = new TextBuffer();
  private TextBuffer secretKeyringFile = new TextBuffer();
  private boolean autoSelectDsaHash;
  private boolean createRsaSubkeyForEncrypt;
  private boolean allowEmptyPassword;
  private boolean changeSubkeyPassphrase;
  private boolean useArgon2;
  private Argon2Params argon2Params = new Argon2Params();
  private int revocationCode;
  private int keySelectionMethod;
  private int keyringFormat;
  private int keyBoxProtectionMode;
  private int keyVersion;
  private TextBuffer revocationReason = new TextBuffer();
  /**
   * Notations edited by index; their number is set only through SignatureNotationCount.
   */
  private Vector signatureNotations = new Vector();
  /**
   * Cache of the current key's notations, rebuilt by getKeySignatureNotations when the stale flag
   * is set; the flag starts false, so until setKeyring runs the cache stays empty.
   */
  private Vector keySignatureNotations = new Vector();
  private boolean keySignatureNotationsStale;
  /**
   * Stays null when the listener object is not a KeyEventListener, and then every notify and
   * report call does nothing.
   */
  private KeyEventListener listener = null;

  public KeyGenerationOptions(Object listenerObject, Object context)
  {
    super(context);
    // instanceof is false for null, so a null listener object is accepted.
    if ((listenerObject instanceof KeyEventListener)) {
      this.listener = ((KeyEventListener)listenerObject);
    }
    // Defaults are applied first; keySelectionMethod, keyringFormat and keyBoxProtectionMode are
    // not touched by resetDefaults and are set below instead.
    resetDefaults();

    this.keyringStore.setOwner(this);

    this.keyringKey = new PgpKey();
    this.keyringKey.setOwner(this);
    // This object receives the key's events, the same wiring setKeyring repeats for each new key.
    this.keyringKey.setEventHandler(this);

    this.keySelectionMethod = 2;

    // Format 1 makes the default file names pubring.gpg and secring.gpg; any other value gives
    // pubring.kbx and private-keys-v1.d.
    this.keyringFormat = 1;
    this.keyBoxProtectionMode = 0;
  }

  public PgpKey getKeyring()
  {
    return this.keyringKey;
  }

  public void setKeyring(PgpKey key) {
    this.keyringKey = (key != null ? key : new PgpKey());
    this.keyringKey.setOwner(this);
    this.keyringKey.setEventHandler(this);
    // Forces the key signature notation cache to be rebuilt from the new key on its next read.
    this.keySignatureNotationsStale = true;
  }

  public int getKeySelectionMethod() {
    return this.keySelectionMethod;
  }

  public void setKeySelectionMethod(int method) {
    this.keySelectionMethod = method;
  }

  public int getKeyPrimaryUsageFlags() {
    return this.keyringKey.getPrimaryKeyUsageFlags();
  }

  @Override
  protected String handleProperty(PropertyRequest request)
    throws PgpException
  {
    // Each branch returns the value on a query and stores it on an assignment; names handled only
    // for queries, such as RawKeyData or Revoker, fall through to super.handleProperty when
    // assigned, because their combined condition fails.
    if (request.is("PublicKeyLength"))
    {
      if (request.isQuery()) {
        return "" + this.publicKeyLength;
      }
      this.publicKeyLength = request.getInt();
    } else if ((request.is("DSAPublicSubKeyLength")) || (request.is("SubKeyLength")))
    {
      if (request.isQuery()) {
        return "" + this.dsaPublicSubKeyLength;
      }
      this.dsaPublicSubKeyLength = request.getInt();
    } else if (request.is("KeyUsage"))
    {
      if (request.isQuery()) {
        return "" + this.keyUsage;
      }
      this.keyUsage = request.getInt();
    } else if (request.is("SubkeyUsage"))
    {
      if (request.isQuery()) {
        return "" + this.subkeyUsage;
      }
      this.subkeyUsage = request.getInt();
    } else if ((request.isQuery()) && (request.is("CurrentKeyPrimaryKeyUsageFlags")))
    {
      return "" + getKeyPrimaryUsageFlags();
    }
    else if (request.is("PublicKeySignatureHashAlgorithm"))
    {
      if (request.isQuery()) {
        return this.publicKeySignatureHashAlgorithm.get();
      }
      this.publicKeySignatureHashAlgorithm.set(request.getString());
    }
    else if (request.is("KeyEncryptionAlgorithm"))
    {
      if (request.isQuery()) {
        return this.keyEncryptionAlgorithm.get();
      }
      this.keyEncryptionAlgorithm.set(request.getString());
    }
    else if (request.is("PublicKeyAlgorithm"))
    {
      if (request.isQuery()) {
        return this.publicKeyAlgorithm.get();
      }
      this.publicKeyAlgorithm.set(request.getString());
    }
    else if (request.is("SubKeyAlgorithm"))
    {
      if (request.isQuery()) {
        return this.subKeyAlgorithm.get();
      }
      this.subKeyAlgorithm.set(request.getString());
    }
    else if (request.is("Curve"))
    {
      if (request.isQuery()) {
        return this.curve.get();
      }
      this.curve.set(request.getString());
    }
    else if (request.is("SubkeyCurve"))
    {
      if (request.isQuery()) {
        return this.subkeyCurve.get();
      }
      this.subkeyCurve.set(request.getString());
    }
    else if (request.is("KeyValidityTime"))
    {
      if (request.isQuery()) {
        return "" + this.keyValidityTime;
      }
      this.keyValidityTime = request.getInt();
    }
    else if ((request.is("RawKeyData")) && 
      (request.isQuery())) {
      // Builds a text dump of the keyring store and the current key on each query.
      TextBuffer buffer = new TextBuffer();
      writeKeyringInfo(buffer);
      return buffer.get();
    }
    else if (request.is("ImportAllKeys"))
    {
      if (request.isQuery()) {
        return "" + this.importAllKeys;
      }
      this.importAllKeys = request.getBoolean();
    }
    else if (request.is("PublicKeyringFile"))
    {
      if (request.isQuery()) {
        return getPublicKeyringFile();
      }
      setPublicKeyringFile(request.getString());
    }
    else if (request.is("SecretKeyringFile"))
    {
      if (request.isQuery()) {
        return getSecretKeyringFile();
      }
      setSecretKeyringFile(request.getString());
    }
    else if (request.is("VersionHeader"))
    {
      if (request.isQuery()) {
        return PgpUtil.getVersionHeader();
      }
      PgpUtil.setVersionHeader(request.getString());
    }
    else if (request.is("KeyIdLength"))
    {
      if (request.isQuery()) {
        return "" + PgpUtil.keyIdLength;
      }
      // Any value other than 4 is stored as 8; assigning 16 gives 8.
      PgpUtil.keyIdLength = (request.getInt() == 4 ? 4 : 8);
    }
    else if ((request.is("KeyPreferredSymmetricAlgorithms")) && 
      (request.isQuery())) {
      TextBuffer buffer = new TextBuffer();
      getKeyring().writePreferredSymmetricAlgorithms(buffer);
      return PgpUtil.describePreferences(11, buffer.getBytes());
    }
    else if ((request.is("KeyPreferredAEADAlgorithms")) && 
      (request.isQuery())) {
      TextBuffer buffer = new TextBuffer();
      getKeyring().writePreferredAeadAlgorithms(buffer);
      return PgpUtil.describePreferences(39, buffer.getBytes());
    }
    else if ((request.is("KeyPreferredHashAlgorithms")) && 
      (request.isQuery())) {
      TextBuffer buffer = new TextBuffer();
      getKeyring().writePreferredHashAlgorithms(buffer);
      return PgpUtil.describePreferences(21, buffer.getBytes());
    }
    else if ((request.is("KeyPreferredCompressionAlgorithms")) && 
      (request.isQuery())) {
      TextBuffer buffer = new TextBuffer();
      getKeyring().writePreferredCompressionAlgorithms(buffer);
      return PgpUtil.describePreferences(22, buffer.getBytes());
    }
    else if (request.is("LogLevel"))
    {
      if (request.isQuery()) {
        return "" + this.logLevel;
      }
      this.logLevel = request.getInt();
    }
    else if (request.is("PreferredSymmetricAlgorithms"))
    {
      if (request.isQuery()) {
        return ByteUtil.joinValues(ByteUtil.unpack(8, PgpUtil.getPreferredSymmetricAlgorithms()));
      }
      // The comma-separated string is parsed and packed into bytes, and the whole array is handed
      // to PgpUtil.
      byte[] algorithms = ByteUtil.pack(8, ByteUtil.parseValues(request.getString()));
      PgpUtil.setPreferredSymmetricAlgorithms(algorithms, algorithms.length);
    }
    else if (request.is("PreferredAEADAlgorithms"))
    {
      if (request.isQuery()) {
        return ByteUtil.joinValues(ByteUtil.unpack(8, PgpUtil.getPreferredAeadAlgorithms()));
      }
      byte[] algorithms = ByteUtil.pack(8, ByteUtil.parseValues(request.getString()));
      // An odd packed length is rejected with error 125 before PgpUtil is changed.
      if (algorithms.length % 2 != 0) {
        throw new PgpException(125, "Invalid preferred AEAD algorithms.");
      }
      PgpUtil.setPreferredAeadAlgorithms(algorithms, algorithms.length);
    }
    else if (request.is("PreferredHashAlgorithms"))
    {
      if (request.isQuery()) {
        return ByteUtil.joinValues(ByteUtil.unpack(8, PgpUtil.getPreferredHashAlgorithms()));
      }
      byte[] algorithms = ByteUtil.pack(8, ByteUtil.parseValues(request.getString()));
      PgpUtil.setPreferredHashAlgorithms(algorithms, algorithms.length);
    }
    else if (request.is("PreferredCompressionAlgorithms"))
    {
      if (request.isQuery()) {
        return ByteUtil.joinValues(ByteUtil.unpack(8, PgpUtil.getPreferredCompressionAlgorithms()));
      }
      byte[] algorithms = ByteUtil.pack(8, ByteUtil.parseValues(request.getString()));
      PgpUtil.setPreferredCompressionAlgorithms(algorithms, algorithms.length);
    }
    else if ((request.is("AutoSelectDSASignatureHashAlgorithm")) || (request.is("EnsureValidDSASignatureHashAlgorithm")))
    {
      if (request.isQuery()) {
        return "" + this.autoSelectDsaHash;
      }
      this.autoSelectDsaHash = request.getBoolean();
    }
    else if (request.is("CreateRsaSubkeyForEncrypt"))
    {
      if (request.isQuery()) {
        return "" + this.createRsaSubkeyForEncrypt;
      }
      this.createRsaSubkeyForEncrypt = request.getBoolean();
    }
    else if (request.is("AllowEmptyPassword"))
    {
      if (request.isQuery()) {
        return "" + this.allowEmptyPassword;
      }
      this.allowEmptyPassword = request.getBoolean();
    }
    else if (request.is("ChangeSubkeyPassphrase"))
    {
      if (request.isQuery()) {
        return "" + this.changeSubkeyPassphrase;
      }
      this.changeSubkeyPassphrase = request.getBoolean();
    }
    else if (request.is("UseArgon2"))
    {
      if (request.isQuery()) {
        return "" + this.useArgon2;
      }
      // Only enabling Argon2 is refused in FIPS mode; turning it off is always allowed.
      if ((FipsConfig.fipsEnabled) && (request.getBoolean())) {
        throw new PgpException(9999, "Argon2 is not supported in FIPS mode.");
      }
      this.useArgon2 = request.getBoolean();
    }
    else if (request.is("Argon2Iterations"))
    {
      if (request.isQuery()) {
        return "" + this.argon2Params.iterations;
      }
      this.argon2Params.iterations = request.getInt();
    }
    else if (request.is("Argon2Parallelism"))
    {
      if (request.isQuery()) {
        return "" + this.argon2Params.parallelism;
      }
      this.argon2Params.parallelism = request.getInt();
    }
    else if (request.is("Argon2MemorySizeExp"))
    {
      if (request.isQuery()) {
        return "" + this.argon2Params.memorySizeExp;
      }
      this.argon2Params.memorySizeExp = request.getInt();
    }
    else if ((request.is("Revoker")) && 
      (request.isQuery())) {
      return getKeyring().getRevoker();
    }
    else if (request.is("RevocationCode"))
    {
      if (request.isQuery()) {
        // Queries report the current key's revocation code, while an assignment stores into this
        // object's field, so a value just set is not what a query returns.
        return "" + getKeyring().getRevocationCode();
      }
      this.revocationCode = request.getInt();
    }
    else if (request.is("RevocationReason"))
    {
      if (request.isQuery()) {
        // As with RevocationCode, the query reads the key and the assignment writes this object's
        // field.
        return getKeyring().getRevocationReason();
      }
      this.revocationReason.set(request.getString());
    }
    else if (request.is("UseFIPSCompliantAPI"))
    {
      if (request.isQuery()) {
        return super.handleProperty(request);
      }
      // The base class is only called when the value changes; after FIPS mode is turned on an
      // automatic public key algorithm becomes ECDSA, and turning it off does not restore it.
      if (FipsConfig.fipsEnabled != request.getBoolean())
      {
        super.handleProperty(request);

        if (FipsConfig.fipsEnabled) {
          switchToEcdsaIfAutomatic();
        }

      }

    }
    else if (request.is("ContinueOnInvalidKey"))
    {
      if (request.isQuery()) {
        return "" + this.keyringStore.isContinueOnInvalidKey();
      }
      this.keyringStore.setContinueOnInvalidKey(request.getBoolean());
    }
    else if (request.is("KeySelectionMethod"))
    {
      if (request.isQuery()) {
        return "" + getKeySelectionMethod();
      }
      setKeySelectionMethod(request.getInt());
    }
    else if (request.is("KeyringFormat"))
    {
      if (request.isQuery()) {
        return "" + this.keyringFormat;
      }
      this.keyringFormat = request.getInt();
    }
    else if (request.is("KeyBoxProtectionMode"))
    {
      if (request.isQuery()) {
        return "" + this.keyBoxProtectionMode;
      }
      this.keyBoxProtectionMode = request.getInt();
    }
    else if (request.is("KeyVersion"))
    {
      if (request.isQuery()) {
        return "" + this.keyVersion;
      }
      this.keyVersion = request.getInt();
    }
    else if (request.is("SignatureNotationCount"))
    {
      if (request.isQuery()) {
        return "" + this.signatureNotations.size();
      }
      // Negative counts are rejected with error 202; other counts resize the list in place.
      setSignatureNotationCount(request.getInt());
    }
    else if (request.is("SignatureNotationName"))
    {
      // getSignatureNotation rejects an out-of-range index with error 202 before the name or value
      // is read or written.
      int index = request.getIndex();
      if (request.isQuery()) {
        return getSignatureNotation(index).getName();
      }
      getSignatureNotation(index).setName(request.getString());
    }
    else if (request.is("SignatureNotationValue"))
    {
      int index = request.getIndex();
      if (request.isQuery()) {
        return getSignatureNotation(index).getValue();
      }
      getSignatureNotation(index).setValue(request.getString());
    }
    else if ((request.is("KeySignatureNotationCount")) && 
      (request.isQuery())) {
      return "" + getKeySignatureNotations().size();
    }
    else if ((request.is("KeySignatureNotationName")) && 
      (request.isQuery())) {
      return getKeySignatureNotation(request.getIndex()).getName();
    }
    else if ((request.is("KeySignatureNotationValue")) && 
      (request.isQuery())) {
      return getKeySignatureNotation(request.getIndex()).getValue();
    }
    else {
      return super.handleProperty(request);
    }
    // Every handled assignment returns an empty string.
    return "";
  }

  /**
   * Restores the per-instance defaults, such as a 3072 key length, a 365 validity time and SHA256
   * and AES128 algorithm names; the PgpUtil settings are left as they are.
   */
  private void resetDefaults()
  {
    this.publicKeySignatureHashAlgorithm.set("SHA256");
    this.keyEncryptionAlgorithm.set("AES128");
    this.publicKeyAlgorithm.set("automatic");
    this.subKeyAlgorithm.clear();
    this.curve.clear();
    this.keyring.clear();
    this.keyBuffer.clear();
    this.keyBuffer2.clear();
    this.publicKeyringFile.clear();
    this.secretKeyringFile.clear();

    this.publicKeyLength = 3072;
    this.dsaPublicSubKeyLength = 0;
    this.keyUsage = 15;
    this.subkeyUsage = 12;
    this.keyValidityTime = 365;
    this.keyVersion = 4;

    this.logLevel = 1;
    this.importAllKeys = true;
    this.autoSelectDsaHash = true;
    this.createRsaSubkeyForEncrypt = true;
    this.allowEmptyPassword = false;
    this.changeSubkeyPassphrase = true;
    this.revocationCode = 0;
    this.revocationReason.clear();

    this.useArgon2 = false;
    this.argon2Params.reset();
  }

  private void setSignatureNotationCount(int count) {
    if (count < 0) {
      throw new PgpException(202, "Invalid SignatureNotationCount.");
    }
    // Shrinking removes from the end, so earlier entries keep their names and values; going from 3
    // to 1 removes index 2, then index 1.
    while (this.signatureNotations.size() > count) {
      this.signatureNotations.removeElementAt(this.signatureNotations.size() - 1);
    }
    // Growing appends blank notations after the existing ones.
    while (this.signatureNotations.size() < count)
      this.signatureNotations.add(new SignatureNotation());
  }

  private SignatureNotation getSignatureNotation(int index)
  {
    if ((index < 0) || (index >= this.signatureNotations.size())) {
      throw new PgpException(202, "Invalid SignatureNotation index.");
    }
    return (SignatureNotation)this.signatureNotations.get(index);
  }

  private Vector getKeySignatureNotations()
  {
    // Rebuilt only when setKeyring or changeKey has marked the cache stale; otherwise the cached
    // vector is returned.
    if (this.keySignatureNotationsStale) {
      this.keySignatureNotations.clear();

      if (this.keyringKey != null) {
        // The field is replaced by the vector the key returns rather than filled with its entries.
        this.keySignatureNotations = this.keyringKey.getSignatureNotations();
      }
      this.keySignatureNotationsStale = false;
    }
    return this.keySignatureNotations;
  }

  private SignatureNotation getKeySignatureNotation(int index)
  {
    Vector notations = getKeySignatureNotations();
    if ((index < 0) || (index >= notations.size())) {
      throw new PgpException(202, "Invalid KeySignatureNotation index.");
    }
    return (SignatureNotation)notations.get(index);
  }

  private void switchToEcdsaIfAutomatic()
  {
    // Only the literal automatic setting is changed; an explicitly chosen algorithm is kept.
    if (this.publicKeyAlgorithm.matches("automatic"))
      this.publicKeyAlgorithm.set("ECDSA");
  }

  private void writeKeyringInfo(TextBuffer buffer)
  {
    buffer.append("=Keyring====================\r\n");
    buffer.append(this.keyringStore.toString());
    if (this.keyringKey != null) {
      buffer.append("=Key====================\r\n");
      buffer.append(this.keyringKey.toString());
    }
  }

  private String getPublicKeyringFile()
  {
    if (this.publicKeyringFile.length() == 0) {
      // An empty field means the default name for the current format, so changing keyringFormat
      // also changes the reported default.
      return this.keyringFormat == 1 ? "pubring.gpg" : "pubring.kbx";
    }
    return this.publicKeyringFile.get();
  }

  // the default file name of the keyring format is stored as empty
  private void setPublicKeyringFile(String fileName) {
    // The name counts as default only for its own format: under format 2, setting pubring.gpg is
    // stored explicitly.
    if (((this.keyringFormat == 1) && (compareIgnoreCase("pubring.gpg", fileName) == 0)) || ((this.keyringFormat == 2) && (compareIgnoreCase("pubring.kbx", fileName) == 0)))
    {
      this.publicKeyringFile.clear();
    }
    else this.publicKeyringFile.set(fileName);
  }

  private String getSecretKeyringFile()
  {
    if (this.secretKeyringFile.length() == 0) {
      return this.keyringFormat == 1 ? "secring.gpg" : "private-keys-v1.d";
    }
    return this.secretKeyringFile.get();
  }

  private void setSecretKeyringFile(String fileName) {
    // Same rule as for the public file, written with negated conditions: the name is stored unless
    // it equals the default for the current format, and it is cleared otherwise.
    if (((this.keyringFormat != 1) || (compareIgnoreCase("secring.gpg", fileName) != 0)) && ((this.keyringFormat != 2) || (compareIgnoreCase("private-keys-v1.d", fileName) != 0)))
    {
      this.secretKeyringFile.set(fileName);
    }
    else this.secretKeyringFile.clear();
  }

  @Override
  public void changeKey(String keyId) {
    TextBuffer message = new TextBuffer();
    message.set("Changing current key to \"");
    message.append(keyId);
    message.append("\"");
    logInfo(message.get());

    // On failure error 114 is logged and reported to the listener before it is thrown, and the
    // current key stays unchanged.
    PgpKey key = this.keyringStore.findKey(keyId);
    if (key == null) {
      logError(114, PgpUtil.getErrorMessage(114));
      throw new PgpException(114, PgpUtil.getErrorMessage(114));
    }
    logInfo("Finished changing key");
    // Replacing the key through setKeyring also marks the notation cache stale.
    setKeyring(key);
  }

  @Override
  public void passphraseRequested(String userId, String keyId, String fingerprint, String[] passphrase)
  {
    // Logs the attempt and then lets the listener supply the passphrase through the array.
    logPassphraseAttempt(userId, keyId, fingerprint, passphrase);
  }

  @Override
  public void logInfo(String message)
  {
    // Log levels: info needs 1, verbose and logKey need 2, and logKey adds detail from 3; level 0
    // silences them all.
    if (this.logLevel >= 1)
      notifyLog(message);
  }

  @Override
  public void logVerbose(String message)
  {
    if (this.logLevel >= 2)
      notifyLog(message);
  }

  @Override
  public void logKey(PgpKey key, boolean withSubkeys, boolean withUserIds)
  {
    if (this.logLevel >= 2)
      notifyLog(key.describe(this.logLevel >= 3, withSubkeys, withUserIds));
  }

  @Override
  public boolean isLogLevelAtLeast(int level)
  {
    return this.logLevel >= level;
  }

  public void logPassphraseAttempt(String userId, String keyId, String fingerprint, String[] passphrase)
  {
    TextBuffer message = new TextBuffer();
    message.set("Trying passphrase for key(");
    message.append(userId);
    message.append(", id=");
    message.append(keyId);
    message.append(", fingerprint=");
    message.append(fingerprint);
    message.append(")");
    // The log line is only emitted at level 2 or above, but the listener is asked for the
    // passphrase at every level.
    logVerbose(message.get());

    notifyPassphrase(userId, keyId, fingerprint, passphrase);
  }

  public void logError(int code, String description) {
    TextBuffer message = new TextBuffer();
    message.set("Error[");
    message.append(code);
    message.append("]: ");
    message.append(description);
    // The log line depends on the log level, but reportError below reaches the listener at every
    // level.
    logInfo(message.get());

    reportError(code, description);
  }

  @Override
  public void reportError(int code, String description)
  {
    if (this.listener != null)
      this.listener.onError(code, description);
  }

  public void notifyPassphrase(String userId, String keyId, String fingerprint, String[] passphrase)
  {
    if (this.listener != null)
      this.listener.onPassphraseRequired(userId, keyId, fingerprint, passphrase);
  }

  public void notifyLog(String message)
  {
    if (this.listener != null)
      this.listener.onLog(message);
  }
}
