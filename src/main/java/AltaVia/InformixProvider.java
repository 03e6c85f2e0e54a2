package AltaVia;

/**
 * The provider ConnectionFactory picks for Informix (IBM's Informix driver); its work is JdbcProvider's.
 */
public class InformixProvider extends JdbcProvider {
	/**
	 * Only the driver class is listed, so a caller must name it exactly to get this provider.
	 */
	private static final String[] DRIVERS = { "com.informix.jdbc.IfxDriver" };

	public InformixProvider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when the class name is one of DRIVERS; ConnectionFactory picks this provider then.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
