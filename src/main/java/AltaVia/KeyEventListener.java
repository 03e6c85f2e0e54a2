package AltaVia;

/**
 * The events of the OpenPGP key manager: errors, passphrase requests (the answer goes in passphrase[0]) and log lines.
 */
public interface KeyEventListener
{
  void onError(int code, String description);

  void onPassphraseRequired(String userId, String keyId, String fingerprint, String[] passphrase);

  void onLog(String message);
}
