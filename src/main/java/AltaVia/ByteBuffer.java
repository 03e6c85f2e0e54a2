package AltaVia;

import java.io.ByteArrayOutputStream;

/**
 * Bytes written to a component, kept in memory.
 */
public class ByteBuffer extends ByteArrayOutputStream {

   @Override
   public void write(byte[] data) {
      this.writeBytes(data);
   }
}
