package AltaVia;

/**
 * The provider ConnectionFactory picks for Vertica (Vertica's driver); its work is JdbcProvider's.
 */
public class VerticaProvider extends JdbcProvider {
	/**
	 * Both the driver class and its connection class name select this provider.
	 */
	private static final String[] DRIVERS = { "com.vertica.jdbc.Driver", "com.vertica.jdbc.Driver.VerticaConnection" };

	public VerticaProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
