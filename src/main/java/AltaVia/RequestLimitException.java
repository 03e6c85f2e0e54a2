package AltaVia;

/**
 * The service refused a request because too many of the client's requests run at once; it can be sent again later.
 */
public class RequestLimitException extends MetadataException {
	private static final long serialVersionUID = 1L;

	public RequestLimitException(String statusCode, String message) {
		super(statusCode, message);
	}
}
