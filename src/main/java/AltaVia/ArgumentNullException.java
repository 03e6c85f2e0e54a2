package AltaVia;

/**
 * Thrown when a required argument is null.
 */
public class ArgumentNullException extends IllegalArgumentException {
   public ArgumentNullException(String param) {
      super("Value cannot be null: " + param);
   }
}
