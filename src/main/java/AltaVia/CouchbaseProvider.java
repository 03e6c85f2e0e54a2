package AltaVia;

/**
 * The provider ConnectionFactory picks for Couchbase (CData's Couchbase Sync driver); its work is JdbcProvider's.
 */
public class CouchbaseProvider extends JdbcProvider {
	/**
	 * Both the driver class and its connection class name pick this provider.
	 */
	private static final String[] DRIVERS = { "cdata.jdbc.couchbasesync.CouchbaseSyncDriver", "cdata.jdbc.couchbasesync.CouchbaseSyncConnection" };

	public CouchbaseProvider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when StringUtils.contains finds the class name among DRIVERS.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
