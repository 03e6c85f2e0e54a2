package AltaVia;

/**
 * The values the properties of an OAuth request take when the connection leaves them empty (see OAuthSupport).
 */
public final class PropertyDefaults {
	private PropertyDefaults() {
	}

	public static final String[] keys = { "AuthScheme", "AzureTenant" };
	public static final String[] values = { "AzureAD", "common" };
}
