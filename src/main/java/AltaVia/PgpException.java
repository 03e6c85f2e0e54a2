package AltaVia;

/**
 * An OpenPGP error with its code. Unchecked.
 */
public class PgpException extends RuntimeException
{
  private final int code;

  public PgpException(int code, String message)
  {
    super(message);
    this.code = code;
  }

  public int getCode()
  {
    return this.code;
  }
}
