package AltaVia;

/**
 * Reads one response: sends the request (GET), hands the body to the query, and keeps the response's headers
 * until it is closed.
 */
public class ResponseReader {
	private final HttpRequest request;
	private final MetadataQuery query;
	private HttpExchange exchange;

	public ResponseReader(HttpRequest request, MetadataQuery query) {
		this.request = request;
		this.query = query;
	}

	public void read() throws MetadataException {
		exchange = new HttpExchange(request);
		query.parse(new RequestExecutor().execute(exchange, "GET"));
	}

	/** A header of the response read (any case); null when there is none, or nothing was read or it is closed. */
	public String getHeader(String name) {
		return exchange == null ? null : exchange.getHeader(name);
	}

	/** Lets the response go. */
	public void close() {
		exchange = null;
	}
}
