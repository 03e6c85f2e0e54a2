package AltaVia;

/**
 * The provider ConnectionFactory picks for SQL Anywhere (SAP's SQL Anywhere driver); its work is JdbcProvider's.
 */
public class SqlAnywhereProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "sap.jdbc4.sqlanywhere.IDriver", "sap.jdbc4.sqlanywhere.IConnection" };

	public SqlAnywhereProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
