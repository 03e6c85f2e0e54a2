package AltaVia;

/**
 * The provider ConnectionFactory picks for H2 (the H2 driver); its work is JdbcProvider's.
 */
public class H2Provider extends JdbcProvider {
	private static final String[] DRIVERS = { "org.h2.Driver" };

	public H2Provider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
