package AltaVia;

/**
 * One request and, once RequestExecutor has sent it, the status of its response.
 */
public class HttpExchange {
	private final HttpRequest request;
	private int statusCode;
	private java.util.Map<String, String> responseHeaders = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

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

	/** A header of the response (the first value, any case); null when it has none. */
	public String getHeader(String name) {
		return responseHeaders.get(name);
	}

	java.util.Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}
}
