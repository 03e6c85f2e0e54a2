package AltaVia;

/**
 * The provider ConnectionFactory picks for SQL Server (Microsoft's driver, first in DRIVER_CLASS_NAMES); its work is JdbcProvider's.
 */
public class MsSqlServerProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "com.microsoft.sqlserver.jdbc.SQLServerDriver", "com.microsoft.sqlserver.jdbc.SQLServerConnection" };

	public MsSqlServerProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
