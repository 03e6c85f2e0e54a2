/*
 * Holds the names of the connection options as one constant array; the private constructor keeps
 * the class from being instantiated.
 */
package AltaVia;

/**
 * The connection options that Dynamics365Config reads.
 */
public final class Dynamics365Options {
	/**
	 * Fifteen names, each written in the case the options use.
	 */
	public static final String[] SUPPORTED_OPTIONS = { "OrganizationURL", "ApiVersion", "OAuthAccessToken", "UseEtags",
			"EnableChangeTracking", "NavigationPropertiesAsViews", "IncludeNavigationProperties", "IncludeNavigationKeys",
			"IncludeFormattedValues", "UseDisplayNames", "IncludeLookUpLogicalName", "GetPreciseMetadata", "EntityTypes",
			"ReportNonValidODataAttributes", "ReadOnlyKeys" };

	private Dynamics365Options() {
	}
}
