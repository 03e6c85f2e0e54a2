package AltaVia;

/**
 * The provider ConnectionFactory picks for AlloyDB (CData's AlloyDB driver); its work is JdbcProvider's.
 */
public class AlloyDbProvider extends JdbcProvider {
	/**
	 * Both the driver class and its connection class name pick this provider.
	 */
	private static final String[] DRIVERS = { "cdata.jdbc.alloydb.AlloyDBDriver", "cdata.jdbc.alloydb.AlloyDBConnection" };

	public AlloyDbProvider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when StringUtils.contains finds the class name among DRIVERS.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
