package AltaVia;

/**
 * The provider ConnectionFactory picks for HSQLDB (the HSQLDB driver); its work is JdbcProvider's.
 */
public class ptd extends JdbcProvider {
	private static final String[] DRIVERS = { "org.hsqldb.jdbc.JDBCDriver" };

	public ptd(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
