package AltaVia;

/**
 * The provider ConnectionFactory picks for HSQLDB (the HSQLDB driver); its work is JdbcProvider's.
 */
public class HsqldbProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "org.hsqldb.jdbc.JDBCDriver" };

	public HsqldbProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
