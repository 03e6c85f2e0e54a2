package AltaVia;

/**
 * Keeps the body of the response an HttpCall got.
 */
public class ResponseCollector {
	private String body;

	public String getBody() {
		return body;
	}

	void setBody(String body) {
		this.body = body;
	}
}
