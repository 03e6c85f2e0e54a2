package AltaVia;

import java.io.ByteArrayOutputStream;

/**
 * A DER value: tag and content octets, written only when encoded is set. By itself it is the ASN.1 NULL.
 */
class DerValue {
  int tag = 5;
  private boolean encoded = true;

  /** Whether the value is written; an absent optional value is not. */
  public void setEncoded(boolean encoded) {
    this.encoded = encoded;
  }

  byte[] content() {
    return new byte[0];
  }

  /** The tag, length and content octets, or none when the value is absent. */
  public byte[] getEncoded() {
    if (!encoded) return new byte[0];
    byte[] body = content();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    if (body.length < 128) {
      out.write(body.length);
    } else {
      int n = (39 - Integer.numberOfLeadingZeros(body.length)) / 8;
      out.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--) out.write(body.length >>> (8 * i));
    }
    out.writeBytes(body);
    return out.toByteArray();
  }
}
