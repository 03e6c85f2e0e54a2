package AltaVia;

import java.util.Vector;

/**
 * The keys of the key manager's keyring, found by key id (the hex id or its tail) or by user id.
 */
public class KeyringStore
{
  Vector<PgpKey> keys = new Vector<PgpKey>();
  private Object owner;
  private boolean continueOnInvalidKey;

  public void setOwner(Object owner)
  {
    this.owner = owner;
  }

  public boolean isContinueOnInvalidKey()
  {
    return this.continueOnInvalidKey;
  }

  public void setContinueOnInvalidKey(boolean value)
  {
    this.continueOnInvalidKey = value;
  }

  /** The key of that id or user id, or null. */
  public PgpKey findKey(String id)
  {
    for (PgpKey key : this.keys) {
      String keyId = key.keyId.toUpperCase();
      if ((id.length() > 0 && keyId.endsWith(id.toUpperCase())) || key.userId.equalsIgnoreCase(id)) {
        return key;
      }
    }
    return null;
  }

  @Override
  public String toString()
  {
    StringBuilder text = new StringBuilder();
    for (PgpKey key : this.keys) {
      text.append(key.describe(false, false, true));
    }
    return text.toString();
  }
}
