package AltaVia;

/**
 * Sends the request of a bulk operation: a POST of its JSON body (setName), whose response the parser reads.
 */
public class BatchRequest {
	private final HttpRequest request;
	private final ResponseParser parser;

	public BatchRequest(HttpRequest request, ResponseParser parser) {
		this.request = request;
		this.parser = parser;
	}

	/** The body: the serialized entities. */
	public void setName(String body) {
		request.setBody(body);
	}

	public void send() throws MetadataException {
		parser.parse(new RequestExecutor().execute(new HttpExchange(request), "POST"));
	}
}
