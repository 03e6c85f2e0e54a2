package AltaVia;

/** An HTTP answer: its status, its headers as "Name: value" lines, and its body. */
public class ClientResponse
{
	public final int status;
	public final String headers;
	public final byte[] body;

	public ClientResponse(int status, String headers, byte[] body)
	{
		this.status = status;
		this.headers = headers;
		this.body = body;
	}
}
