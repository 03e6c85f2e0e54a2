package AltaVia;

/**
 * The provider ConnectionFactory picks for DB2 (CData's DB2 driver); its work is JdbcProvider's.
 */
public class Db2JdbcProvider extends JdbcProvider {
	/**
	 * Both the driver class and its connection class name pick this provider.
	 */
	private static final String[] DRIVERS = { "cdata.jdbc.db2.DB2Driver", "cdata.jdbc.db2.DB2Connection" };

	public Db2JdbcProvider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when StringUtils.contains finds the class name among DRIVERS.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
