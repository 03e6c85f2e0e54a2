package AltaVia;

/**
 * One request and, once RequestExecutor has sent it, the status of its response.
 */
public class HttpExchange {
	private final HttpRequest request;
	private int statusCode;

	public HttpExchange(HttpRequest request) {
		this.request = request;
	}

	public HttpRequest getRequest() {
		return request;
	}

	/** The response's HTTP status; 0 before a response came. */
	public int getStatusCode() {
		return statusCode;
	}

	void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
