package AltaVia;

/**
 * The provider ConnectionFactory picks for ClickHouse (the ClickHouse driver); its work is JdbcProvider's.
 */
public class ClickHouseProvider extends JdbcProvider {
	/**
	 * Only the driver class is listed; a connection class name does not pick this provider.
	 */
	private static final String[] DRIVERS = { "com.clickhouse.jdbc.ClickHouseDriver" };

	public ClickHouseProvider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when StringUtils.contains finds the class name among DRIVERS.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
