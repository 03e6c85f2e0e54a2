package AltaVia;

/**
 * An OpenPGP error with its code. Unchecked.
 */
public class PgpException extends JoseException
{
  public PgpException(int code, String message)
  {
    super(code, message);
  }
}
