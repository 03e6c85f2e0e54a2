package AltaVia;

/**
 * The provider ConnectionFactory picks for Teradata (Teradata's driver); its work is JdbcProvider's.
 */
public class TeradataProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "com.teradata.jdbc.TeraDriver" };

	public TeradataProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
