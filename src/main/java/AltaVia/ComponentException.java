package AltaVia;

/**
 * An error raised by a component, with its error code.
 */
public class ComponentException extends JoseException {

  public ComponentException(int code, String message) {
    super(code, message);
  }
}
