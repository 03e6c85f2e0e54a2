package AltaVia;

/**
 * One call to a service with a prepared HttpRequest: execute() reads (GET) and hands the response body to the
 * response handler; send() sends the body set here with the request's method (POST when it names none).
 */
public class HttpCall {
	private final HttpRequest request;
	private ResponseCollector handler;
	private String body;

	public HttpCall(HttpRequest request) {
		this.request = request;
	}

	public void setResponseHandler(ResponseCollector handler) {
		this.handler = handler;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void execute() throws MetadataException {
		run("GET", null);
	}

	public void send() throws MetadataException {
		run(request.getMethod() == null ? "POST" : request.getMethod(), body);
	}

	private void run(String method, String content) throws MetadataException {
		request.setBody(content);
		String response = new RequestExecutor().execute(new HttpExchange(request), method);
		if (handler != null)
			handler.setBody(response);
	}
}
