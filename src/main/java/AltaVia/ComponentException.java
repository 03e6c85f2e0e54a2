package AltaVia;

/**
 * An error raised by a component, with its error code.
 */
public class ComponentException extends RuntimeException {

  private final int code;

  public ComponentException(int code, String message) {
    super(message);
    this.code = code;
  }

  /**
   * The error code.
   */
  public int getCode() {
    return code;
  }
}
