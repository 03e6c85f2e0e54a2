package AltaVia;

/**
 * The provider ConnectionFactory picks for Oracle (Oracle's drivers; identifiers stored in upper case); its work is JdbcProvider's.
 */
public class OracleProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "oracle.jdbc.OracleDriver", "oracle.jdbc.OracleConnection", "oracle.jdbc.driver.OracleDriver", "oracle.jdbc.driver.OracleConnection" };

	private final String driverClass;

	public OracleProvider(ConnectionSettings settings, String driverClass) {
		super(settings);
		this.driverClass = driverClass;
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}

	/** The driver class the provider was picked for. */
	@Override
	protected DriverProvider loadDriver(String url, String user, java.util.HashMap<String, String> properties) throws Exception {
		// Loads the class given at construction; url, user and properties play no part in the
		// choice.
		return DriverProvider.forClassName(driverClass);
	}
}
