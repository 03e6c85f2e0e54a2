package AltaVia;

/**
 * The operation that gives the admin consent URL, as ProcedureRegistry names it for the host that runs it: the Azure
 * AD admin consent endpoint of the AzureTenant, for the OAuthClientId and the scope of the OrganizationURL, with the
 * CallbackUrl and State inputs, in URL.
 */
public class GetAdminConsentUrl implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		ColumnProperties props = OAuthSupport.properties(writer);
		writer.setProperty("URL", OAuthSupport.loginUrl(props, "/v2.0/adminconsent", "client_id", props.get("OAuthClientId"),
				"redirect_uri", writer.getString("CallbackUrl"), "scope", OAuthSupport.scope(props), "state", writer.getString("State")));
		writer.writeRow();
	}
}
