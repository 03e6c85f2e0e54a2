package AltaVia;

/**
 * The provider ConnectionFactory picks for SQL Server (CData's SQL Server driver); its work is JdbcProvider's.
 */
public class SqlServerProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "cdata.jdbc.sql.SQLDriver" };

	public SqlServerProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
