package AltaVia;

/**
 * Tells the errors of an HTTP response apart from the others that an HTTP exchange may raise.
 */
public final class HttpErrors {
	private HttpErrors() {
	}

	/** True when the error is a response of the service: it carries the response's status. */
	public static boolean isHttpError(HttpException error) {
		return error.getHeader("http.status_code") != null;
	}
}
