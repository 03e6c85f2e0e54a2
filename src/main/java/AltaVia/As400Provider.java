package AltaVia;

/**
 * The provider ConnectionFactory picks for DB2 for i (IBM's AS/400 driver); its work is JdbcProvider's.
 */
public class As400Provider extends JdbcProvider {
	/**
	 * Both the driver class and its connection class name pick this provider.
	 */
	private static final String[] DRIVERS = { "com.ibm.as400.access.AS400JDBCDriver", "com.ibm.as400.access.AS400JDBCConnection" };

	public As400Provider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when StringUtils.contains finds the class name among DRIVERS.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
