package AltaVia;

/**
 * The provider ConnectionFactory picks for MySQL (Oracle's MySQL Connector/J); its work is JdbcProvider's.
 */
public class MySqlConnectorJProvider extends JdbcProvider {
	/**
	 * Both the current cj driver name and the older com.mysql.jdbc name are accepted.
	 */
	private static final String[] DRIVERS = { "com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver" };

	public MySqlConnectorJProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
