package AltaVia;

/** A client's error, handed on unchecked by the wrapper that runs the client. */
public class ClientRuntimeException extends RuntimeException
{
	public ClientRuntimeException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
