package AltaVia;

/**
 * The operation that gives the OAuth authorization URL, as ProcedureRegistry names it for the host that runs it: the
 * Azure AD authorization endpoint of the AzureTenant, for the OAuthClientId and the scope of the OrganizationURL,
 * with the CallbackURL, State and Prompt (select_account when none) inputs, in Url.
 */
public class GetOAuthAuthorizationUrl implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		ColumnProperties props = OAuthSupport.properties(writer);
		writer.setProperty("Url", OAuthSupport.loginUrl(props, "/oauth2/v2.0/authorize", "response_type", "code", "client_id",
				props.get("OAuthClientId"), "redirect_uri", writer.getString("CallbackURL"), "scope", OAuthSupport.scope(props), "state",
				writer.getString("State"), "prompt", StringUtils.defaultIfEmpty(writer.getString("Prompt"), "select_account")));
		writer.writeRow();
	}
}
