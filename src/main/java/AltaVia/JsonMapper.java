package AltaVia;

/**
 * Sends a metadata request and hands the JSON response to the parser.
 */
public class JsonMapper {
	private final HttpRequest request;
	private final Dynamics365MetadataParser parser;

	public JsonMapper(HttpRequest request, Dynamics365MetadataParser parser) {
		this.request = request;
		this.parser = parser;
	}

	public void execute() throws MetadataException {
		parser.parse(new RequestExecutor().execute(new HttpExchange(request), "GET"));
	}
}
