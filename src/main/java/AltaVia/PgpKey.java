package AltaVia;

import java.util.Vector;

/**
 * An OpenPGP key as the key manager shows it: key id, user id, usage flags, algorithm preferences,
 * revocation and signature notations. A new PgpKey is the empty key.
 */
public class PgpKey
{
  String keyId = "";
  String userId = "";
  int usageFlags;
  byte[] preferredSymmetric = new byte[0];
  byte[] preferredAead = new byte[0];
  byte[] preferredHash = new byte[0];
  byte[] preferredCompression = new byte[0];
  String revoker = "";
  int revocationCode;
  String revocationReason = "";
  Vector signatureNotations = new Vector();
  private Object owner;
  private KeyEventHandler eventHandler;

  public void setOwner(Object owner)
  {
    this.owner = owner;
  }

  /** Where the key asks for passphrases and logs. */
  public void setEventHandler(KeyEventHandler handler)
  {
    this.eventHandler = handler;
  }

  public int getPrimaryKeyUsageFlags()
  {
    return this.usageFlags;
  }

  public void writePreferredSymmetricAlgorithms(TextBuffer buffer)
  {
    buffer.append(this.preferredSymmetric);
  }

  public void writePreferredAeadAlgorithms(TextBuffer buffer)
  {
    buffer.append(this.preferredAead);
  }

  public void writePreferredHashAlgorithms(TextBuffer buffer)
  {
    buffer.append(this.preferredHash);
  }

  public void writePreferredCompressionAlgorithms(TextBuffer buffer)
  {
    buffer.append(this.preferredCompression);
  }

  public String getRevoker()
  {
    return this.revoker;
  }

  public int getRevocationCode()
  {
    return this.revocationCode;
  }

  public String getRevocationReason()
  {
    return this.revocationReason;
  }

  /** A copy of the key's notations. */
  public Vector getSignatureNotations()
  {
    return new Vector(this.signatureNotations);
  }

  /** The key id and, as asked, the user id and (verbose) usage flags and preferences. */
  public String describe(boolean verbose, boolean withSubkeys, boolean withUserIds)
  {
    StringBuilder text = new StringBuilder("Key ").append(this.keyId).append("\r\n");
    if (withUserIds) {
      text.append("User ").append(this.userId).append("\r\n");
    }
    if (verbose) {
      text.append("Usage ").append(this.usageFlags).append("\r\n");
      text.append("Symmetric ").append(PgpUtil.describePreferences(11, this.preferredSymmetric)).append("\r\n");
      text.append("Hash ").append(PgpUtil.describePreferences(21, this.preferredHash)).append("\r\n");
    }
    return text.toString();
  }

  @Override
  public String toString()
  {
    return describe(true, true, true);
  }
}
