package AltaVia;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Sends an HttpExchange's request over HTTP (JDK java.net.http), with its body when it has one, and keeps the
 * response's status and headers in it. A status of 400 or more is an HttpException with the status as its code and
 * the OData error's message (error.message).
 */
public class RequestExecutor {
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/** Sends the request with the method and returns the response body. */
	public String execute(HttpExchange exchange, String method) throws MetadataException {
		HttpRequest request = exchange.getRequest();
		String url = request.getUrl();
		java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(URI.create(url))
				.method(method, request.getBody() == null ? java.net.http.HttpRequest.BodyPublishers.noBody()
						: java.net.http.HttpRequest.BodyPublishers.ofString(request.getBody()));
		if (request.getTimeout() > 0)
			builder.timeout(Duration.ofSeconds(request.getTimeout()));
		for (Map.Entry<String, String> header : request.getHeaders().entrySet())
			builder.header(header.getKey(), header.getValue());
		if (request.getLogger() != null)
			request.getLogger().log(2, LogCategory.CLIENT, method + " " + url);
		HttpResponse<String> response;
		try {
			response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new MetadataException("HTTP", "The request to " + url + " failed: " + StringUtils.getMessage(e), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MetadataException("HTTP", "The request to " + url + " was interrupted.", e);
		}
		exchange.setStatusCode(response.statusCode());
		response.headers().map().forEach((name, values) -> exchange.getResponseHeaders().put(name, values.get(0)));
		exchange.getResponseHeaders().put("http.status_code", String.valueOf(response.statusCode()));
		if (response.statusCode() >= 400)
			throw new HttpException(String.valueOf(response.statusCode()), errorMessage(response, request.getErrorMessagePaths()), exchange.getResponseHeaders());
		return response.body();
	}

	/** The message of an error response at the first of the paths that holds one, else the status and body. */
	private static String errorMessage(HttpResponse<String> response, String[] paths) {
		try {
			Object document = JsonWriter.read(response.body());
			for (String path : paths) {
				Object node = JsonRowReader.at(document, path);
				if (node != null)
					return String.valueOf(node);
			}
		} catch (RuntimeException notJson) {
			// not JSON: the status and body below
		}
		return "HTTP " + response.statusCode() + ": " + response.body();
	}
}
