package AltaVia;

import java.util.Map;

/**
 * Removes an association: DELETE {sourceid}{destinationentityset}/$ref, with ?$id={destinationid} for a
 * collection (OData 4.0); before 4.0, DELETE {sourceid}$links/{destinationid}. The payload also holds the
 * service's "url", the "token" and the request properties of the connection's dialect.
 */
public class ReferenceRequest {

	public ColumnProperties execute(MetadataTableWriter writer, Map<String, String> payload) throws MetadataException {
		ColumnProperties props = writer.createProperties();
		for (Map.Entry<String, String> value : payload.entrySet())
			props.set(value.getKey(), value.getValue());
		String target = payload.get("destinationid");
		String version = payload.get("odataversion");
		String url = version != null && Double.parseDouble(version) < 4.0 ? payload.get("sourceid") + "$links/" + target
				: payload.get("sourceid") + payload.get("destinationentityset") + "/$ref"
						+ (StringUtils.isNullOrEmpty(target) ? "" : "?$id=" + StringUtils.urlEncode(entityUrl(target)));
		return send(writer, props, url, "DELETE", null);
	}

	/** The entity URL without the "/" that joins it to a navigation property. */
	static String entityUrl(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** Sends a $ref request made with the properties (token, custom headers); its result row says Success=true. */
	static ColumnProperties send(MetadataTableWriter writer, ColumnProperties props, String url, String method, String body)
			throws MetadataException {
		HttpRequest request = request(writer, props, url);
		if (body != null) {
			request.setContentType("application/json");
			request.setBody(body);
		}
		new RequestExecutor().execute(new HttpExchange(request), method);
		ColumnProperties result = writer.createProperties();
		result.set("Success", "true");
		return result;
	}

	/** A request to the URL made with the properties (token, custom headers), for JSON. */
	static HttpRequest request(MetadataTableWriter writer, ColumnProperties props, String url) {
		HttpRequest request = new HttpRequest(props, writer.getSettings());
		request.setUrl(url);
		request.setAuthorization(props.get("token"));
		request.setAccept("application/json");
		return request;
	}
}
