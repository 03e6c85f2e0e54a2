package AltaVia;

/**
 * The provider ConnectionFactory picks for ODBC data sources (the JDBC-ODBC bridge; the data source is the DSN property); its work is JdbcProvider's.
 */
public class OdbcProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "sun.jdbc.odbc.JdbcOdbcDriver" };

	private final String dsn;

	public OdbcProvider(ConnectionSettings settings, java.util.Hashtable properties) {
		super(settings);
		// Read under the lower-case key "dsn". When it is absent, dsn is null and the error comes
		// when the URL is built.
		this.dsn = (String) properties.get("dsn");
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}

	/** jdbc:odbc: and the DSN of the connection's properties. */
	@Override
	protected String buildConnectionUrl(java.util.HashMap<String, String> properties) throws Exception {
		// Checked when connecting, not at construction; the properties passed here are not used.
		if (StringUtils.isNullOrEmpty(dsn)) {
			throw new MetadataException("ODBC", "You must provide a DSN to connect.");
		}
		return "jdbc:odbc:" + dsn;
	}
}
