package AltaVia;

/**
 * Error of the protocol and format code (EDI, compression, streams), with an error code. Unchecked.
 */
public class ProtocolException extends RuntimeException
{
	private final int code;

	public ProtocolException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return this.code;
	}

	public static String messageOf(ProtocolException e)
	{
		return e.getMessage();
	}
}
