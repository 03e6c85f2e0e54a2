/*
 * Encodes a dotted object identifier as DER content: the first two arcs merge into one value, and
 * each value is written in base 128.
 */
package AltaVia;

import java.io.ByteArrayOutputStream;

/**
 * An ASN.1 OBJECT IDENTIFIER, given in dotted form.
 */
class ObjectId extends DerValue {
  String oid = "";

  ObjectId() {
    tag = 6;
  }

  @Override
  byte[] content() {
    String[] arcs = oid.split("\\.");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 1; i < arcs.length; i++) {
      // Example: "1.2.840" gives 1*40+2 = 42, byte 0x2A, then 840 = 6*128+72, bytes 0x86 0x48; the
      // high bit marks every byte of a value but its last.
      long v = i == 1 ? Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]) : Long.parseLong(arcs[i]);
      int groups = 0;
      for (long t = v >>> 7; t != 0; t >>>= 7) groups++;
      for (int k = groups; k >= 0; k--) out.write((int) (v >>> (7 * k) & 0x7f) | (k > 0 ? 0x80 : 0));
    }
    return out.toByteArray();
  }
}
