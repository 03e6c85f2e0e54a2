package AltaVia;

/**
 * The provider ConnectionFactory picks for Dynamics 365 (CData's Dynamics 365 driver); its work is JdbcProvider's.
 */
public class Dynamics365Provider extends JdbcProvider {
	/**
	 * Both the driver class and its connection class name pick this provider.
	 */
	private static final String[] DRIVERS = { "cdata.jdbc.dynamics365.Dynamics365Driver", "cdata.jdbc.dynamics365.Dynamics365Connection" };

	public Dynamics365Provider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when StringUtils.contains finds the class name among DRIVERS.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
