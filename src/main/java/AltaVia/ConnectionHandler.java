package AltaVia;

/**
 * The dialect of an OData service edition: it builds the service URL from the organization URL, and fills the
 * properties a request is made with from the connection.
 */
public abstract class ConnectionHandler {

	/**
	 * Fills props from the connection of the context: its settings (props already holding a value keep it), the
	 * service root as "url" and the Authorization header of its OAuthAccessToken as "token".
	 */
	public void configure(MetadataTableWriter context, ColumnProperties props) throws MetadataException {
		ConnectionSettings settings = context.getSettings();
		// url and token are set after the copy, so they always replace any copied value of those
		// names.
		StringUtils.copyProperties(settings, props, false);
		props.set("url", buildDataUrl(settings.getProperty("OrganizationURL"), settings.getProperty("ApiVersion"), settings));
		String token = settings.getProperty("OAuthAccessToken");
		// A missing or empty token stores null rather than a bare "Bearer ". For example, token
		// abc gives "Bearer abc".
		props.set("token", StringUtils.isNullOrEmpty(token) ? null : "Bearer " + token);
	}

	/** The service root the requests of the context's connection go to, ending in "/" (see buildDataUrl). */
	public String getServiceRoot(MetadataTableWriter context) throws MetadataException {
		ConnectionSettings settings = context.getSettings();
		// This is the same URL that configure stores as "url".
		return buildDataUrl(settings.getProperty("OrganizationURL"), settings.getProperty("ApiVersion"), settings);
	}

	/** The service root for the organization URL, ending in "/". */
	public abstract String buildDataUrl(String url, String version, ConnectionSettings settings) throws MetadataException;
}
