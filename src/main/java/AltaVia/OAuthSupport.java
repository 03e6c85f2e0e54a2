package AltaVia;

import java.util.Map;

/**
 * Gets the OAuth access token a request to the Dynamics 365 Web API is made with. A token the properties hold
 * (OAuthAccessToken) is used as it is. Else, with AuthScheme=AzureServicePrincipal, the client credentials grant is
 * made with OAuthClientId and OAuthClientSecret at the Azure AD token endpoint of the AzureTenant (or at
 * OAuthAccessTokenURL), for the scope of the OrganizationURL; the token it issues goes into OAuthAccessToken (its
 * expires_in and refresh_token, when given, into ExpiresIn and OAuthRefreshToken). With the AuthMode input WEB, the
 * Verifier input (the code the user brings back from the authorization URL) is redeemed instead, with the
 * authorization code grant for the CallbackUrl input.
 */
public final class OAuthSupport {
	private OAuthSupport() {
	}

	public static void authorize(MetadataTableWriter writer, ColumnProperties props, Connection2 connection) throws MetadataException {
		String code = StringUtils.equalsIgnoreCase(writer.getString("AuthMode"), "WEB") ? writer.getString("Verifier") : null;
		boolean web = !StringUtils.isNullOrEmpty(code);
		if (!web && !StringUtils.isNullOrEmpty(props.get("OAuthAccessToken")))
			return;
		String clientId = props.get("OAuthClientId");
		String secret = props.get("OAuthClientSecret");
		if (!web && (!StringUtils.equalsIgnoreCase(props.get("AuthScheme"), "AzureServicePrincipal") || StringUtils.isNullOrEmpty(clientId)
				|| StringUtils.isNullOrEmpty(secret)))
			throw ExceptionFactory.create(ErrorCategory.OAUTH,
					"No OAuthAccessToken is set; set one, or AuthScheme=AzureServicePrincipal with OAuthClientId and OAuthClientSecret.");
		HttpRequest request = new HttpRequest(null, connection);
		request.setUrl(StringUtils.defaultIfEmpty(props.get("OAuthAccessTokenURL"), loginUrl(props, "/oauth2/v2.0/token")));
		request.setContentType("application/x-www-form-urlencoded");
		request.setAccept("application/json");
		request.setBody(form("grant_type", web ? "authorization_code" : "client_credentials", "code", code, "redirect_uri",
				web ? writer.getString("CallbackUrl") : null, "client_id", clientId, "client_secret", secret, "scope", scope(props)));
		Map<?, ?> response;
		try {
			response = (Map<?, ?>) JsonWriter.read(new RequestExecutor().execute(new HttpExchange(request), "POST"));
		} catch (HttpException e) {
			throw ExceptionFactory.wrap(new ErrorBuilder(ErrorCategory.OAUTH, "The token endpoint refused the " + (web ? "verifier" : "client credentials") + ": " + e.getMessage()), e);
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
		String form = form(query);
		return "https://login.microsoftonline.com/" + props.get("AzureTenant") + path + (form.isEmpty() ? "" : "?" + form);
	}

	/** The names and values (name, value, ...) that are set, URL-encoded and joined as a query or form body. */
	private static String form(String... pairs) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			if (!StringUtils.isNullOrEmpty(pairs[i + 1]))
				form.append(form.length() == 0 ? "" : "&").append(pairs[i]).append("=").append(StringUtils.urlEncode(pairs[i + 1]));
		}
		return form.toString();
	}
}
