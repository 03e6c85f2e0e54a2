package AltaVia;

/**
 * A format setting: an int that reset() sets back to 0.
 */
public class FormatState {
   private int value;

   public int getValue() {
      return this.value;
   }

   public void setValue(int value) {
      this.value = value;
   }

   public void reset() {
      this.value = 0;
   }
}
