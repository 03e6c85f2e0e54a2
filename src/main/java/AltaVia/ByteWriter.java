package AltaVia;

import java.io.ByteArrayOutputStream;

/**
 * Writes big-endian ints and raw bytes into a growing byte array.
 */
class ByteWriter extends ByteArrayOutputStream {

   public void writeInt(int value) {
      this.write(value >>> 24);
      this.write(value >>> 16);
      this.write(value >>> 8);
      this.write(value);
   }

   public void append(byte b) {
      this.write(b);
   }
}
