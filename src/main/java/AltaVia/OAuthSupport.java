package AltaVia;

import java.util.Map;

/**
 * Gets the OAuth access token a request to the Dynamics 365 Web API is made with. A token the properties hold
 * (OAuthAccessToken) is used as it is. Else, with AuthScheme=AzureServicePrincipal, the client credentials grant is
 * made with OAuthClientId and OAuthClientSecret at the Azure AD token endpoint of the AzureTenant (or at
 * OAuthAccessTokenURL), for the scope of the OrganizationURL; the token it issues goes into OAuthAccessToken.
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
		request.setUrl(StringUtils.defaultIfEmpty(props.get("OAuthAccessTokenURL"),
				"https://login.microsoftonline.com/" + props.get("AzureTenant") + "/oauth2/v2.0/token"));
		request.setContentType("application/x-www-form-urlencoded");
		request.setAccept("application/json");
		request.setBody("grant_type=client_credentials&client_id=" + StringUtils.urlEncode(clientId) + "&client_secret="
				+ StringUtils.urlEncode(secret) + "&scope=" + StringUtils.urlEncode(StringUtils.normalize(props.get("OrganizationURL")).replaceAll("/+$", "") + "/.default"));
		Object token;
		try {
			token = ((Map<?, ?>) JsonWriter.read(new RequestExecutor().execute(new HttpExchange(request), "POST"))).get("access_token");
		} catch (HttpException e) {
			throw ExceptionFactory.wrap(new ErrorBuilder(ErrorCategory.OAUTH, "The token endpoint refused the client credentials: " + e.getMessage()), e);
		}
		if (token == null)
			throw ExceptionFactory.create(ErrorCategory.OAUTH, "The token endpoint gave no access_token.");
		props.set("OAuthAccessToken", token.toString());
	}
}
