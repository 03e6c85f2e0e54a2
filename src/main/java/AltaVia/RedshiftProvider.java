package AltaVia;

/**
 * The provider ConnectionFactory picks for Redshift (Amazon's Redshift driver); its work is JdbcProvider's.
 */
public class RedshiftProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "com.amazon.redshift.jdbc.Driver", "com.amazon.redshift.jdbc42.Driver" };

	public RedshiftProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
