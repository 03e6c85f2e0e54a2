package AltaVia;

/**
 * What a key and its keyring ask of the key manager: change the current key, a passphrase, logging and errors.
 */
public interface KeyEventHandler
{
  void changeKey(String keyId);

  void passphraseRequested(String userId, String keyId, String fingerprint, String[] passphrase);

  void logInfo(String message);

  void logVerbose(String message);

  void logKey(PgpKey key, boolean withSubkeys, boolean withUserIds);

  boolean isLogLevelAtLeast(int level);

  void reportError(int code, String description);
}
