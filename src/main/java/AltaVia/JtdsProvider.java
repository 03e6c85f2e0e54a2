package AltaVia;

/**
 * The provider ConnectionFactory picks for Sybase and SQL Server through jTDS (the jTDS driver); its work is JdbcProvider's.
 */
public class JtdsProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "net.sourceforge.jtds.jdbc.Driver" };

	/**
	 * Private, so instances are made only through create.
	 */
	private JtdsProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		// Only the single driver class listed in DRIVERS is recognised.
		return StringUtils.contains(DRIVERS, className, true);
	}

	public static JdbcProvider create(ConnectionSettings settings) {
		return new JtdsProvider(settings);
	}
}
