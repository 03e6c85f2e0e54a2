package AltaVia;

/**
 * The provider ConnectionFactory picks for Databricks (CData's Databricks driver); its work is JdbcProvider's.
 */
public class DatabricksProvider extends JdbcProvider {
	/**
	 * Only the driver class is listed; a connection class name does not pick this provider.
	 */
	private static final String[] DRIVERS = { "cdata.jdbc.databricks.DatabricksDriver" };

	public DatabricksProvider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when StringUtils.contains finds the class name among DRIVERS.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
