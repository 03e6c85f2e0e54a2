package AltaVia;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to an OData service: its URL, headers and log. The properties a dialect configured (see
 * ConnectionHandler.configure) add their custom headers ("header:name" / "header:value", one pair per value)
 * and their CustomURLParams to the URL's query; the options give the Timeout in seconds (60 when unset, 0 for none).
 */
public class HttpRequest {
	private final ColumnProperties properties;
	private final ConnectionSettings options;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String url;
	private String method;
	private String body;
	private LogWriter logger;
	private String[] errorMessagePaths = { "/json/error/message" };

	/** @param properties the configured properties, or null */
	public HttpRequest(ColumnProperties properties, ConnectionSettings options) {
		this.properties = properties;
		this.options = options;
		if (properties != null) {
			for (int i = 0; i < properties.getCount("header:name"); i++)
				headers.put(properties.getValueAt("header:name", i), properties.getValueAt("header:value", i));
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The URL, with the CustomURLParams of the properties added to its query. */
	public String getUrl() {
		String extra = properties == null ? null : properties.get("CustomURLParams");
		return StringUtils.isNullOrEmpty(extra) ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + extra;
	}

	/** The HTTP method, such as "PATCH"; null when the sender chooses. */
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/** The body sent with the request, or null for none. */
	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setContentType(String mediaType) {
		addHeader("Content-Type", mediaType);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setAccept(String mediaType) {
		addHeader("Accept", mediaType);
	}

	/** Sets the Authorization header, such as "Bearer eyJ0..."; an empty value sets none. */
	public void setAuthorization(String value) {
		if (!StringUtils.isNullOrEmpty(value))
			addHeader("Authorization", value);
	}

	/** Where an error response holds its message: "errormessagepath" names the JSON paths tried in turn. */
	public void setErrorPaths(Map<String, String[]> paths) {
		if (paths.get("errormessagepath") != null)
			errorMessagePaths = paths.get("errormessagepath");
	}

	/** The JSON paths of an error response's message (/json/error/message unless set). */
	public String[] getErrorMessagePaths() {
		return errorMessagePaths;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setLogger(LogWriter logger) {
		this.logger = logger;
	}

	public LogWriter getLogger() {
		return logger;
	}

	/** The timeout in seconds; 0 for none. */
	public int getTimeout() {
		String timeout = options == null ? null : options.getProperty("Timeout");
		return StringUtils.isNumeric(timeout) ? Integer.parseInt(timeout) : 60;
	}
}
