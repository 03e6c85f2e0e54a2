package AltaVia;

/**
 * The provider ConnectionFactory picks for CDS (CData's CDS driver); its work is JdbcProvider's.
 */
public class CdsProvider extends JdbcProvider {
	/**
	 * Both the driver class and its connection class name pick this provider.
	 */
	private static final String[] DRIVERS = { "cdata.jdbc.cds.CDSDriver", "cdata.jdbc.cds.CDSConnection" };

	public CdsProvider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when StringUtils.contains finds the class name among DRIVERS.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
