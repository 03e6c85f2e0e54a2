package AltaVia;

/**
 * The provider ConnectionFactory picks for MySQL (CData's MySQL driver); its work is JdbcProvider's.
 */
public class MySqlProvider extends JdbcProvider {
	/**
	 * The CData MySQL driver and connection class names; either one picks this provider.
	 */
	private static final String[] DRIVERS = { "cdata.jdbc.mysql.MySQLDriver", "cdata.jdbc.mysql.MySQLConnection" };

	public MySqlProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
