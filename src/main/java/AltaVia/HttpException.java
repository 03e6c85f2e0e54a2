package AltaVia;

import java.util.Map;
import java.util.TreeMap;

/**
 * An error response of an HTTP service (see RequestExecutor): the status is its code, and the response's headers,
 * "http.status_code" among them, stay with it.
 */
public class HttpException extends MetadataException {
	private static final long serialVersionUID = 1L;
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public HttpException(String status, String message, Map<String, String> headers) {
		super(status, message);
		this.headers.putAll(headers);
	}

	/** A header of the response (any case), or null. */
	public String getHeader(String name) {
		return headers.get(name);
	}
}
