package AltaVia;

import java.sql.RowId;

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
    return HexUtils.toHex(this.bytes);
  }

}
