package AltaVia;

public class CrmDialectExtension extends DialectExtension {

	@Override
	public void configureTable(MetadataTableWriter tableHelper, ColumnProperties props) throws ProviderException {
		super.configureTable(tableHelper, props);

		// remove create table properties for columns like Authscheme, User and Password
		props.remove("Authscheme");
		props.remove("user");
		props.remove("Password");
		
		if (!StringUtil.toBoolean(((Connection2)tableHelper.getAttribute("connection")).getProperty("AllowDuplicateRecords"), true))
		{
			props.set("header:name", "MSCRM.SuppressDuplicateDetection");
			props.set("header:value", "false");
		}
	}

	@Override
	public String buildServiceUrl(String serverUrl, String apiVersion, ConnectionSettings properties) throws ProviderException {
		if (StringUtil.isEmpty(apiVersion))
			apiVersion = "9.0";

		serverUrl = StringUtil.trim(serverUrl, true);
		return serverUrl + (serverUrl.endsWith("/") ? "" : "/") + "api/data/v" + apiVersion + "/";
	}

	public static boolean isChangeTrackingEnabled(MetadataTableWriter dataHelper) throws ProviderException
	{
		return isChangeTrackingOption((Connection2)dataHelper.getAttribute("connection"));
	}
	
	public static boolean isChangeTrackingOption(ConnectionSettings properties)
	{
		return ((Connection2)properties).getBoolean("EnableChangeTracking", false);
	}

	public static boolean isChangeTrackingSupported(Connection2 connection, String entityName) throws ProviderException
	{
		return connection.getBoolean("EnableChangeTracking", false) &&
					hasChangeTrackingMetadata(connection, entityName);
	}

	public static boolean hasChangeTrackingMetadata(Connection2 connection, String entityName) throws ProviderException
	{
		EntityMetadata em = UrlParser.getEntity(connection, connection.getCatalog(), connection.getSchema(), entityName, true, false);
		return !(em == null || !StringUtil.toBoolean(em.getAttribute("other:supportschangetracking"), false));
	}
	
	public static boolean supportsChangeTracking(EntityMetadata em) throws ProviderException {
		return !(em == null || !StringUtil.toBoolean(em.getAttribute("other:supportschangetracking"), false));
	}

	public static boolean isDeltaTokenQuery(Connection2 connection, Condition condition, String entityName)
	{
		try {
			if (!(condition instanceof Comparison))
				return false;

			if (((Comparison)condition).getOperator() != ComparisonOperator.EQUAL ||
				!(((Comparison)condition).getLeft() instanceof ColumnExpr))
				return false;

			ColumnExpr col = (ColumnExpr)((Comparison)condition).getLeft();
			ColumnInfo colInfo = UrlParser.getTable(connection, entityName).getColumn(col.getColumnName());
			return StringUtil.equalsIgnoreCase(colInfo.getName(), "deltatoken") && StringUtil.toBoolean(colInfo.getAttribute("IsPseudoColumn"), false);
		}
		catch (ProviderException exc) {
			return false;
		}
	}
	
}
