package AltaVia;

/**
 * The provider ConnectionFactory picks for Google BigQuery (CData's BigQuery driver); its work is JdbcProvider's.
 */
public class mud extends JdbcProvider {
	private static final String[] DRIVERS = { "cdata.jdbc.googlebigquery.GoogleBigQueryDriver", "cdata.jdbc.googlebigquery.GoogleBigQueryConnection" };

	public mud(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
