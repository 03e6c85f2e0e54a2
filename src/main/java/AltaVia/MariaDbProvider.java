package AltaVia;

/**
 * The provider ConnectionFactory picks for MariaDB (CData's MariaDB driver); its work is JdbcProvider's.
 */
public class MariaDbProvider extends JdbcProvider {
	/**
	 * A className equal to the MariaDB driver or connection class in DRIVERS picks this provider.
	 */
	private static final String[] DRIVERS = { "cdata.jdbc.mariadb.MariaDBDriver", "cdata.jdbc.mariadb.MariaDBConnection" };

	public MariaDbProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
