package AltaVia;

import java.util.Map;

/**
 * Gets the OAuth access token a request to the Dynamics 365 Web API is made with. A token the properties hold
 * (OAuthAccessToken) is used as it is. Else, with AuthScheme=AzureServicePrincipal, the client credentials grant is
 * made with OAuthClientId and OAuthClientSecret at the Azure AD token endpoint of the AzureTenant (or at
 * OAuthAccessTokenURL), for the scope of the OrganizationURL; the token it issues goes into OAuthAccessToken (its
 * expires_in and refresh_token, when given, into ExpiresIn and OAuthRefreshToken).
 */
public final class OAuthSupport {
	private OAuthSupport() {
	}

	public static void authorize(MetadataTableWriter writer, ColumnProperties props, Connection2 connection) throws MetadataException {
		if (!StringUtils.isNullOrEmpty(props.get("OAuthAccessToken")))
			return;
		String clientId = props.get("OAuthClientId");
		String secret = props.get("OAuthClientSecret");
		if (!StringUtils.equalsIgnoreCase(props.get("AuthScheme"), "AzureServicePrincipal") || StringUtils.isNullOrEmpty(clientId)
				|| StringUtils.isNullOrEmpty(secret))
			throw ExceptionFactory.create(ErrorCategory.OAUTH,
					"No OAuthAccessToken is set; set one, or AuthScheme=AzureServicePrincipal with OAuthClientId and OAuthClientSecret.");
		HttpRequest request = new HttpRequest(null, connection);
		request.setUrl(StringUtils.defaultIfEmpty(props.get("OAuthAccessTokenURL"), loginUrl(props, "/oauth2/v2.0/token")));
		request.setContentType("application/x-www-form-urlencoded");
		request.setAccept("application/json");
		request.setBody("grant_type=client_credentials&client_id=" + StringUtils.urlEncode(clientId) + "&client_secret="
				+ StringUtils.urlEncode(secret) + "&scope=" + StringUtils.urlEncode(scope(props)));
		Map<?, ?> response;
		try {
			response = (Map<?, ?>) JsonWriter.read(new RequestExecutor().execute(new HttpExchange(request), "POST"));
		} catch (HttpException e) {
			throw ExceptionFactory.wrap(new ErrorBuilder(ErrorCategory.OAUTH, "The token endpoint refused the client credentials: " + e.getMessage()), e);
		}
		if (response.get("access_token") == null)
			throw ExceptionFactory.create(ErrorCategory.OAUTH, "The token endpoint gave no access_token.");
		props.set("OAuthAccessToken", response.get("access_token").toString());
		if (response.get("expires_in") != null)
			props.set("ExpiresIn", response.get("expires_in").toString());
		if (response.get("refresh_token") != null)
			props.set("OAuthRefreshToken", response.get("refresh_token").toString());
	}

	/** The connection's settings, with the defaults of PropertyDefaults where they leave one empty. */
	public static ColumnProperties properties(MetadataTableWriter writer) {
		ColumnProperties props = writer.createProperties();
		StringUtils.copyProperties(writer.getSettings(), props, false);
		StringUtils.applyDefaults(props, PropertyDefaults.keys, PropertyDefaults.values);
		return props;
	}

	/** The scope of the OrganizationURL the tokens are asked for. */
	public static String scope(ColumnProperties props) {
		return StringUtils.normalize(props.get("OrganizationURL")).replaceAll("/+$", "") + "/.default";
	}

	/** The Azure AD endpoint of the AzureTenant at the path, with the query of the names and values (name, value, ...) that are set. */
	public static String loginUrl(ColumnProperties props, String path, String... query) {
		StringBuilder url = new StringBuilder("https://login.microsoftonline.com/" + props.get("AzureTenant") + path);
		for (int i = 0; i < query.length; i += 2) {
			if (!StringUtils.isNullOrEmpty(query[i + 1]))
				url.append(url.indexOf("?") < 0 ? "?" : "&").append(query[i]).append("=").append(StringUtils.urlEncode(query[i + 1]));
		}
		return url.toString();
	}
}
