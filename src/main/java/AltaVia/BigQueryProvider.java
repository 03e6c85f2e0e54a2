package AltaVia;

/**
 * The provider ConnectionFactory picks for Google BigQuery (CData's BigQuery driver); its work is JdbcProvider's.
 */
public class BigQueryProvider extends JdbcProvider {
	/**
	 * Both the driver class and its connection class name pick this provider.
	 */
	private static final String[] DRIVERS = { "cdata.jdbc.googlebigquery.GoogleBigQueryDriver", "cdata.jdbc.googlebigquery.GoogleBigQueryConnection" };

	public BigQueryProvider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when StringUtils.contains finds the class name among DRIVERS.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
