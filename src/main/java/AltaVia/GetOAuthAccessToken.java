package AltaVia;

/**
 * The operation that gets an OAuth access token, as ProcedureRegistry names it for the host that runs it: the token
 * OAuthSupport gives for the connection, in OAuthAccessToken, with the OAuthRefreshToken and ExpiresIn the token
 * endpoint gave.
 */
public class GetOAuthAccessToken implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		ColumnProperties props = OAuthSupport.properties(writer);
		OAuthSupport.authorize(writer, props, (Connection2) writer.getObject("connection"));
		for (String name : new String[] { "OAuthAccessToken", "OAuthRefreshToken", "ExpiresIn" }) {
			if (props.get(name) != null)
				writer.setProperty(name, props.get(name));
		}
		writer.writeRow();
	}
}
