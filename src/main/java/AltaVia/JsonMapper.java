package AltaVia;

/**
 * Sends a metadata request and hands the JSON response to the parser, page by page as the next links lead.
 */
public class JsonMapper {
	private final HttpRequest request;
	private final Dynamics365MetadataParser parser;

	public JsonMapper(HttpRequest request, Dynamics365MetadataParser parser) {
		this.request = request;
		this.parser = parser;
	}

	public void execute() throws MetadataException {
		for (String next = parser.parse(new RequestExecutor().execute(new HttpExchange(request), "GET")); next != null;
				next = parser.parse(new RequestExecutor().execute(new HttpExchange(request), "GET")))
			request.setUrl(next);
	}
}
