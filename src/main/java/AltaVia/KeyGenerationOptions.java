package AltaVia;

import java.util.Vector;

public class KeyGenerationOptions extends ComponentBase
{
  private TextBuffer keyring = new TextBuffer();
  private KeyringStore keyringStore = new KeyringStore();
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
  private Vector signatureNotations = new Vector();
  private Vector keySignatureNotations = new Vector();
  private boolean keySignatureNotationsStale;
  private KeyEventListener listener = null;

  public KeyGenerationOptions(Object listenerObject, Object context)
  {
    super(context);
    if ((listenerObject instanceof KeyEventListener)) {
      this.listener = ((KeyEventListener)listenerObject);
    }
    resetDefaults();

    this.keyringStore.setOwner(this);

    this.keyringKey = new PgpKey();
    this.keyringKey.setOwner(this);
    this.keyringKey.setEventHandler((KeyEventHandler) this);

    this.keySelectionMethod = 2;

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
    this.keyringKey.setEventHandler((KeyEventHandler) this);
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
  protected String getOption(OptionRequest request)
    throws PgpException
  {
    if (request.is("PublicKeyLength"))
    {
      if (request.isGet()) {
        return "" + this.publicKeyLength;
      }
      this.publicKeyLength = request.getInt();
    } else if ((request.is("DSAPublicSubKeyLength")) || (request.is("SubKeyLength")))
    {
      if (request.isGet()) {
        return "" + this.dsaPublicSubKeyLength;
      }
      this.dsaPublicSubKeyLength = request.getInt();
    } else if (request.is("KeyUsage"))
    {
      if (request.isGet()) {
        return "" + this.keyUsage;
      }
      this.keyUsage = request.getInt();
    } else if (request.is("SubkeyUsage"))
    {
      if (request.isGet()) {
        return "" + this.subkeyUsage;
      }
      this.subkeyUsage = request.getInt();
    } else if ((request.isGet()) && (request.is("CurrentKeyPrimaryKeyUsageFlags")))
    {
      return "" + getKeyPrimaryUsageFlags();
    }
    else if (request.is("PublicKeySignatureHashAlgorithm"))
    {
      if (request.isGet()) {
        return this.publicKeySignatureHashAlgorithm.getValue();
      }
      this.publicKeySignatureHashAlgorithm.setValue(request.getString());
    }
    else if (request.is("KeyEncryptionAlgorithm"))
    {
      if (request.isGet()) {
        return this.keyEncryptionAlgorithm.getValue();
      }
      this.keyEncryptionAlgorithm.setValue(request.getString());
    }
    else if (request.is("PublicKeyAlgorithm"))
    {
      if (request.isGet()) {
        return this.publicKeyAlgorithm.getValue();
      }
      this.publicKeyAlgorithm.setValue(request.getString());
    }
    else if (request.is("SubKeyAlgorithm"))
    {
      if (request.isGet()) {
        return this.subKeyAlgorithm.getValue();
      }
      this.subKeyAlgorithm.setValue(request.getString());
    }
    else if (request.is("Curve"))
    {
      if (request.isGet()) {
        return this.curve.getValue();
      }
      this.curve.setValue(request.getString());
    }
    else if (request.is("SubkeyCurve"))
    {
      if (request.isGet()) {
        return this.subkeyCurve.getValue();
      }
      this.subkeyCurve.setValue(request.getString());
    }
    else if (request.is("KeyValidityTime"))
    {
      if (request.isGet()) {
        return "" + this.keyValidityTime;
      }
      this.keyValidityTime = request.getInt();
    }
    else if ((request.is("RawKeyData")) && 
      (request.isGet())) {
      TextBuffer buffer = new TextBuffer();
      writeKeyringInfo(buffer);
      return buffer.getValue();
    }
    else if (request.is("ImportAllKeys"))
    {
      if (request.isGet()) {
        return "" + this.importAllKeys;
      }
      this.importAllKeys = request.getBoolean();
    }
    else if (request.is("PublicKeyringFile"))
    {
      if (request.isGet()) {
        return getPublicKeyringFile();
      }
      setPublicKeyringFile(request.getString());
    }
    else if (request.is("SecretKeyringFile"))
    {
      if (request.isGet()) {
        return getSecretKeyringFile();
      }
      setSecretKeyringFile(request.getString());
    }
    else if (request.is("VersionHeader"))
    {
      if (request.isGet()) {
        return PgpUtil.getVersionHeader();
      }
      PgpUtil.setVersionHeader(request.getString());
    }
    else if (request.is("KeyIdLength"))
    {
      if (request.isGet()) {
        return "" + PgpUtil.keyIdLength;
      }
      PgpUtil.keyIdLength = (request.getInt() == 4 ? 4 : 8);
    }
    else if ((request.is("KeyPreferredSymmetricAlgorithms")) && 
      (request.isGet())) {
      TextBuffer buffer = new TextBuffer();
      getKeyring().writePreferredSymmetricAlgorithms(buffer);
      return PgpUtil.describePreferences(11, buffer.toByteArray());
    }
    else if ((request.is("KeyPreferredAEADAlgorithms")) && 
      (request.isGet())) {
      TextBuffer buffer = new TextBuffer();
      getKeyring().writePreferredAeadAlgorithms(buffer);
      return PgpUtil.describePreferences(39, buffer.toByteArray());
    }
    else if ((request.is("KeyPreferredHashAlgorithms")) && 
      (request.isGet())) {
      TextBuffer buffer = new TextBuffer();
      getKeyring().writePreferredHashAlgorithms(buffer);
      return PgpUtil.describePreferences(21, buffer.toByteArray());
    }
    else if ((request.is("KeyPreferredCompressionAlgorithms")) && 
      (request.isGet())) {
      TextBuffer buffer = new TextBuffer();
      getKeyring().writePreferredCompressionAlgorithms(buffer);
      return PgpUtil.describePreferences(22, buffer.toByteArray());
    }
    else if (request.is("LogLevel"))
    {
      if (request.isGet()) {
        return "" + this.logLevel;
      }
      this.logLevel = request.getInt();
    }
    else if (request.is("PreferredSymmetricAlgorithms"))
    {
      if (request.isGet()) {
        return ByteUtil.joinValues(ByteUtil.unpack(8, PgpUtil.getPreferredSymmetricAlgorithms()));
      }
      byte[] algorithms = ByteUtil.pack(8, ByteUtil.parseValues(request.getString()));
      PgpUtil.setPreferredSymmetricAlgorithms(algorithms, algorithms.length);
    }
    else if (request.is("PreferredAEADAlgorithms"))
    {
      if (request.isGet()) {
        return ByteUtil.joinValues(ByteUtil.unpack(8, PgpUtil.getPreferredAeadAlgorithms()));
      }
      byte[] algorithms = ByteUtil.pack(8, ByteUtil.parseValues(request.getString()));
      if (algorithms.length % 2 != 0) {
        throw new PgpException(125, "Invalid preferred AEAD algorithms.");
      }
      PgpUtil.setPreferredAeadAlgorithms(algorithms, algorithms.length);
    }
    else if (request.is("PreferredHashAlgorithms"))
    {
      if (request.isGet()) {
        return ByteUtil.joinValues(ByteUtil.unpack(8, PgpUtil.getPreferredHashAlgorithms()));
      }
      byte[] algorithms = ByteUtil.pack(8, ByteUtil.parseValues(request.getString()));
      PgpUtil.setPreferredHashAlgorithms(algorithms, algorithms.length);
    }
    else if (request.is("PreferredCompressionAlgorithms"))
    {
      if (request.isGet()) {
        return ByteUtil.joinValues(ByteUtil.unpack(8, PgpUtil.getPreferredCompressionAlgorithms()));
      }
      byte[] algorithms = ByteUtil.pack(8, ByteUtil.parseValues(request.getString()));
      PgpUtil.setPreferredCompressionAlgorithms(algorithms, algorithms.length);
    }
    else if ((request.is("AutoSelectDSASignatureHashAlgorithm")) || (request.is("EnsureValidDSASignatureHashAlgorithm")))
    {
      if (request.isGet()) {
        return "" + this.autoSelectDsaHash;
      }
      this.autoSelectDsaHash = request.getBoolean();
    }
    else if (request.is("CreateRsaSubkeyForEncrypt"))
    {
      if (request.isGet()) {
        return "" + this.createRsaSubkeyForEncrypt;
      }
      this.createRsaSubkeyForEncrypt = request.getBoolean();
    }
    else if (request.is("AllowEmptyPassword"))
    {
      if (request.isGet()) {
        return "" + this.allowEmptyPassword;
      }
      this.allowEmptyPassword = request.getBoolean();
    }
    else if (request.is("ChangeSubkeyPassphrase"))
    {
      if (request.isGet()) {
        return "" + this.changeSubkeyPassphrase;
      }
      this.changeSubkeyPassphrase = request.getBoolean();
    }
    else if (request.is("UseArgon2"))
    {
      if (request.isGet()) {
        return "" + this.useArgon2;
      }
      if ((FipsConfig.fipsMode) && (request.getBoolean())) {
        throw new PgpException(9999, "Argon2 is not supported in FIPS mode.");
      }
      this.useArgon2 = request.getBoolean();
    }
    else if (request.is("Argon2Iterations"))
    {
      if (request.isGet()) {
        return "" + this.argon2Params.iterations;
      }
      this.argon2Params.iterations = request.getInt();
    }
    else if (request.is("Argon2Parallelism"))
    {
      if (request.isGet()) {
        return "" + this.argon2Params.parallelism;
      }
      this.argon2Params.parallelism = request.getInt();
    }
    else if (request.is("Argon2MemorySizeExp"))
    {
      if (request.isGet()) {
        return "" + this.argon2Params.memorySizeExp;
      }
      this.argon2Params.memorySizeExp = request.getInt();
    }
    else if ((request.is("Revoker")) && 
      (request.isGet())) {
      return getKeyring().getRevoker();
    }
    else if (request.is("RevocationCode"))
    {
      if (request.isGet()) {
        return "" + getKeyring().getRevocationCode();
      }
      this.revocationCode = request.getInt();
    }
    else if (request.is("RevocationReason"))
    {
      if (request.isGet()) {
        return getKeyring().getRevocationReason();
      }
      this.revocationReason.setValue(request.getString());
    }
    else if (request.is("UseFIPSCompliantAPI"))
    {
      if (request.isGet()) {
        return super.getOption(request);
      }
      if (FipsConfig.fipsMode != request.getBoolean())
      {
        super.getOption(request);

        if (FipsConfig.fipsMode) {
          switchToEcdsaIfAutomatic();
        }

      }

    }
    else if (request.is("ContinueOnInvalidKey"))
    {
      if (request.isGet()) {
        return "" + this.keyringStore.isContinueOnInvalidKey();
      }
      this.keyringStore.setContinueOnInvalidKey(request.getBoolean());
    }
    else if (request.is("KeySelectionMethod"))
    {
      if (request.isGet()) {
        return "" + getKeySelectionMethod();
      }
      setKeySelectionMethod(request.getInt());
    }
    else if (request.is("KeyringFormat"))
    {
      if (request.isGet()) {
        return "" + this.keyringFormat;
      }
      this.keyringFormat = request.getInt();
    }
    else if (request.is("KeyBoxProtectionMode"))
    {
      if (request.isGet()) {
        return "" + this.keyBoxProtectionMode;
      }
      this.keyBoxProtectionMode = request.getInt();
    }
    else if (request.is("KeyVersion"))
    {
      if (request.isGet()) {
        return "" + this.keyVersion;
      }
      this.keyVersion = request.getInt();
    }
    else if (request.is("SignatureNotationCount"))
    {
      if (request.isGet()) {
        return "" + this.signatureNotations.size();
      }
      setSignatureNotationCount(request.getInt());
    }
    else if (request.is("SignatureNotationName"))
    {
      int index = request.getIndex();
      if (request.isGet()) {
        return getSignatureNotation(index).getName();
      }
      getSignatureNotation(index).setName(request.getString());
    }
    else if (request.is("SignatureNotationValue"))
    {
      int index = request.getIndex();
      if (request.isGet()) {
        return getSignatureNotation(index).getValue();
      }
      getSignatureNotation(index).setValue(request.getString());
    }
    else if ((request.is("KeySignatureNotationCount")) && 
      (request.isGet())) {
      return "" + getKeySignatureNotations().size();
    }
    else if ((request.is("KeySignatureNotationName")) && 
      (request.isGet())) {
      return getKeySignatureNotation(request.getIndex()).getName();
    }
    else if ((request.is("KeySignatureNotationValue")) && 
      (request.isGet())) {
      return getKeySignatureNotation(request.getIndex()).getValue();
    }
    else {
      return super.getOption(request);
    }
    return "";
  }

  private void resetDefaults()
  {
    this.publicKeySignatureHashAlgorithm.setValue("SHA256");
    this.keyEncryptionAlgorithm.setValue("AES128");
    this.publicKeyAlgorithm.setValue("automatic");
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
    while (this.signatureNotations.size() > count) {
      this.signatureNotations.removeElementAt(this.signatureNotations.size() - 1);
    }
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
    if (this.keySignatureNotationsStale) {
      this.keySignatureNotations.clear();

      if (this.keyringKey != null) {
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
    if (this.publicKeyAlgorithm.equals("automatic"))
      this.publicKeyAlgorithm.setValue("ECDSA");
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
      return this.keyringFormat == 1 ? "pubring.gpg" : "pubring.kbx";
    }
    return this.publicKeyringFile.getValue();
  }

  // the default file name of the keyring format is stored as empty
  private void setPublicKeyringFile(String fileName) {
    if (((this.keyringFormat == 1) && (compareIgnoreCase("pubring.gpg", fileName) == 0)) || ((this.keyringFormat == 2) && (compareIgnoreCase("pubring.kbx", fileName) == 0)))
    {
      this.publicKeyringFile.clear();
    }
    else this.publicKeyringFile.setValue(fileName);
  }

  private String getSecretKeyringFile()
  {
    if (this.secretKeyringFile.length() == 0) {
      return this.keyringFormat == 1 ? "secring.gpg" : "private-keys-v1.d";
    }
    return this.secretKeyringFile.getValue();
  }

  private void setSecretKeyringFile(String fileName) {
    if (((this.keyringFormat != 1) || (compareIgnoreCase("secring.gpg", fileName) != 0)) && ((this.keyringFormat != 2) || (compareIgnoreCase("private-keys-v1.d", fileName) != 0)))
    {
      this.secretKeyringFile.setValue(fileName);
    }
    else this.secretKeyringFile.clear();
  }

  @Override
  public void changeKey(String keyId) {
    TextBuffer message = new TextBuffer();
    message.setValue("Changing current key to \"");
    message.append(keyId);
    message.append("\"");
    logInfo(message.getValue());

    PgpKey key = this.keyringStore.findKey(keyId);
    if (key == null) {
      logError(114, PgpUtil.getErrorMessage(114));
      throw new PgpException(114, PgpUtil.getErrorMessage(114));
    }
    logInfo("Finished changing key");
    setKeyring(key);
  }

  @Override
  public void passphraseRequested(String userId, String keyId, String fingerprint, String[] passphrase)
  {
    logPassphraseAttempt(userId, keyId, fingerprint, passphrase);
  }

  @Override
  public void logInfo(String message)
  {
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
    message.setValue("Trying passphrase for key(");
    message.append(userId);
    message.append(", id=");
    message.append(keyId);
    message.append(", fingerprint=");
    message.append(fingerprint);
    message.append(")");
    logVerbose(message.getValue());

    notifyPassphrase(userId, keyId, fingerprint, passphrase);
  }

  public void logError(int code, String description) {
    TextBuffer message = new TextBuffer();
    message.setValue("Error[");
    message.append(code);
    message.append("]: ");
    message.append(description);
    logInfo(message.getValue());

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
