package AltaVia;

/** The body of an HTTP request a MessagingClient posts. */
public class RequestMessage
{
	public final byte[] body;

	public RequestMessage(byte[] body)
	{
		this.body = body;
	}
}
