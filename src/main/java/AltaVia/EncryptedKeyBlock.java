/*
 * Serialises a key block in a fixed order: version, key-data length and bytes, algorithm, salt
 * length and bytes, then checksum length and bytes. A reader must consume the fields in that
 * order.
 */
package AltaVia;

class EncryptedKeyBlock {
   public int version = 0;
   public byte[] keyData;
   public int algorithm = 0;
   public byte[] salt;
   public byte[] checksum;

   public byte[] toBytes() {
      ByteWriter writer = new ByteWriter();
      writer.writeInt(this.version);
      // A null array is written as length 0 with no bytes after it, the same as an empty array.
      int length = this.keyData == null ? 0 : this.keyData.length;
      writer.writeInt(length);
      if (length > 0) {
         writer.writeBytes(this.keyData);
      }

      writer.writeInt(this.algorithm);
      length = this.salt == null ? 0 : this.salt.length;
      writer.writeInt(length);
      if (length > 0) {
         writer.writeBytes(this.salt);
      }

      length = this.checksum == null ? 0 : this.checksum.length;
      writer.writeInt(length);
      if (length > 0) {
         writer.writeBytes(this.checksum);
      }

      return writer.toByteArray();
   }
}
