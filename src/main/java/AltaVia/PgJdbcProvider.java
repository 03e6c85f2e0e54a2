package AltaVia;

/**
 * The provider ConnectionFactory picks for PostgreSQL (the PostgreSQL project's driver); its work is JdbcProvider's.
 */
public class PgJdbcProvider extends JdbcProvider {
	/**
	 * Only the driver class name picks this provider; there is no connection class here.
	 */
	private static final String[] DRIVERS = { "org.postgresql.Driver" };

	public PgJdbcProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
