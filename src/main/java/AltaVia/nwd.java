package AltaVia;

/**
 * The provider ConnectionFactory picks for DB2 for i (IBM's AS/400 driver); its work is JdbcProvider's.
 */
public class nwd extends JdbcProvider {
	private static final String[] DRIVERS = { "com.ibm.as400.access.AS400JDBCDriver", "com.ibm.as400.access.AS400JDBCConnection" };

	public nwd(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
