package AltaVia;

/**
 * The provider ConnectionFactory picks for MariaDB (CData's MariaDB driver); its work is JdbcProvider's.
 */
public class kvd extends JdbcProvider {
	private static final String[] DRIVERS = { "cdata.jdbc.mariadb.MariaDBDriver", "cdata.jdbc.mariadb.MariaDBConnection" };

	public kvd(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
