package AltaVia;

/**
 * Error of the JOSE, crypto and transport components, with an error code (0 when none is given). Unchecked.
 */
public class JoseException extends RuntimeException {
  private final int code;

  public JoseException(String message) {
    this(0, message);
  }

  public JoseException(int code, String message) {
    super(message);
    this.code = code;
  }

  public JoseException(Throwable cause) {
    super(describe(cause), cause);
    this.code = 0;
  }

  public int getCode() {
    return code;
  }

  /** The message of e, or its class name when it has none. */
  public static String describe(Throwable e) {
    return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
  }
}
