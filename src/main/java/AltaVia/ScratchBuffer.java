package AltaVia;

/**
 * A text buffer kept for reuse between values: reset empties it.
 */
public class ScratchBuffer {
   private final StringBuilder buffer;

   public ScratchBuffer(int capacity) {
      buffer = new StringBuilder(capacity);
   }

   public void reset() {
      buffer.setLength(0);
   }
}
