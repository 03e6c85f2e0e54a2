/*
 * Adapts a connection handler to a CRM web API. It drops three authentication properties from
 * table-creation settings and may add a duplicate-detection header. It builds the versioned data
 * endpoint URL and offers static change-tracking checks that combine a connection flag with a
 * per-table metadata attribute. isDeltaTokenQuery inspects a query condition against the table
 * schema.
 */
package AltaVia;

public class CrmDialectExtension extends ConnectionHandler {

	@Override
	public void configure(MetadataTableWriter tableHelper, ColumnProperties props) throws MetadataException {
		super.configure(tableHelper, props);

		// remove create table properties for columns like Authscheme, User and Password
		props.remove("Authscheme");
		props.remove("user");
		props.remove("Password");
		
		// A missing AllowDuplicateRecords value counts as true, so the header that turns duplicate
		// suppression off is added only when the property is set to a false value.
		if (!StringUtils.toBoolean(((Connection2)tableHelper.getObject("connection")).getProperty("AllowDuplicateRecords"), true))
		{
			props.set("header:name", "MSCRM.SuppressDuplicateDetection");
			props.set("header:value", "false");
		}
	}

	@Override
	public String buildDataUrl(String serverUrl, String apiVersion, ConnectionSettings properties) throws MetadataException {
		// A null or empty version falls back to 9.0, so a normalized URL "host" becomes
		// "host/api/data/v9.0/". A URL that already ends with a slash gets no second one.
		if (StringUtils.isNullOrEmpty(apiVersion))
			apiVersion = "9.0";

		serverUrl = StringUtils.normalize(serverUrl);
		return serverUrl + (serverUrl.endsWith("/") ? "" : "/") + "api/data/v" + apiVersion + "/";
	}

	/** The organization URL of the connection. */
	public String getOrganizationUrl(Connection2 connection) {
		return connection.getProperty("OrganizationURL");
	}

	public static boolean isChangeTrackingEnabled(MetadataTableWriter dataHelper) throws MetadataException
	{
		// Reads the connection stored under "connection" in the helper; the cast requires it to be
		// a Connection2.
		return isChangeTrackingOption((Connection2)dataHelper.getObject("connection"));
	}
	
	public static boolean isChangeTrackingOption(ConnectionSettings properties)
	{
		// The settings object must be a Connection2; an unset flag reads as false.
		return ((Connection2)properties).getBoolean("EnableChangeTracking", false);
	}

	public static boolean isChangeTrackingSupported(Connection2 connection, String entityName) throws MetadataException
	{
		// The && short-circuits, so the table metadata lookup happens only when the connection
		// flag is on.
		return connection.getBoolean("EnableChangeTracking", false) &&
					hasChangeTrackingMetadata(connection, entityName);
	}

	public static boolean hasChangeTrackingMetadata(Connection2 connection, String entityName) throws MetadataException
	{
		// Looks the entity up in the connection's own catalog and schema. The result is false when
		// the entity is not found or its supportschangetracking attribute is not true, which is
		// also the case when it is unset.
		EntityMetadata em = Checks.findTable(connection, connection.getCatalog(), connection.getSchema(), entityName, true, false);
		return !(em == null || !StringUtils.toBoolean(em.getAttribute("other:supportschangetracking"), false));
	}
	
	public static boolean supportsChangeTracking(EntityMetadata em) throws MetadataException {
		// Same test as hasChangeTrackingMetadata, applied to metadata the caller already holds.
		return !(em == null || !StringUtils.toBoolean(em.getAttribute("other:supportschangetracking"), false));
	}

	public static boolean isDeltaTokenQuery(Connection2 connection, Condition condition, String entityName)
	{
		try {
			// Only a plain equality whose left side is a column can qualify, for example
			// deltatoken = 'abc'.
			if (!(condition instanceof Comparison))
				return false;

			if (((Comparison)condition).getOperator() != ComparisonOperator.EQUAL ||
				!(((Comparison)condition).getLeft() instanceof ColumnReference))
				return false;

			ColumnReference col = (ColumnReference)((Comparison)condition).getLeft();
			ColumnInfo colInfo = Checks.getTableSchema(connection, entityName).getColumn(col.getColumnName());
			// The column name is compared without regard to case. The column must also be flagged
			// IsPseudoColumn, which defaults to false when unset.
			return StringUtils.equalsIgnoreCase(colInfo.getName(), "deltatoken") && StringUtils.toBoolean(colInfo.getProperty("IsPseudoColumn"), false);
		}
		catch (MetadataException exc) {
			// Schema lookup failures mean "not a delta-token query" instead of propagating.
			return false;
		}
	}
	
}
