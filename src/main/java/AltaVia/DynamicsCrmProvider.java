package AltaVia;

/**
 * The provider ConnectionFactory picks for Dynamics CRM (CData's Dynamics CRM driver); its work is JdbcProvider's.
 */
public class DynamicsCrmProvider extends JdbcProvider {
	/**
	 * Both the driver class and its connection class name pick this provider.
	 */
	private static final String[] DRIVERS = { "cdata.jdbc.dynamicscrm.DynamicsCRMDriver", "cdata.jdbc.dynamicscrm.DynamicsCRMConnection" };

	public DynamicsCrmProvider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when StringUtils.contains finds the class name among DRIVERS.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
