/*
 * Wraps a byte array as a JDBC RowId, returning the same array it was given and printing it as
 * lowercase hex.
 */
package AltaVia;

import java.sql.RowId;
import java.util.HexFormat;

class ByteRowId implements RowId {

  private byte[] bytes;

  public ByteRowId(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override
  public byte[] getBytes() {
    return this.bytes;
  }

  @Override
  public String toString() {
    return HexFormat.of().formatHex(this.bytes);
  }

}
