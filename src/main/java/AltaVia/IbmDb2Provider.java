package AltaVia;

/**
 * The provider ConnectionFactory picks for DB2 (IBM's DB2 driver); its work is JdbcProvider's.
 */
public class IbmDb2Provider extends JdbcProvider {
	/**
	 * Both the driver class and its connection class are listed, so a caller naming either one
	 * gets this provider.
	 */
	private static final String[] DRIVERS = { "com.ibm.db2.jcc.DB2Driver", "com.ibm.db2.jcc.DB2Connection" };

	public IbmDb2Provider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when the class name is one of DRIVERS; ConnectionFactory picks this provider then.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
