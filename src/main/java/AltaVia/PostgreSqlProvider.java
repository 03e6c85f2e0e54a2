package AltaVia;

/**
 * The provider ConnectionFactory picks for PostgreSQL (CData's PostgreSQL driver, and its Redshift variant); its work is JdbcProvider's.
 */
public class PostgreSqlProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "cdata.jdbc.postgresql.PostgreSQLDriver", "cdata.jdbc.postgresql.PostgreSQLConnection" };

	/**
	 * Redshift class names: accepts does not match them, acceptsVariant does.
	 */
	private static final String[] VARIANTS = { "cdata.jdbc.redshift.RedshiftDriver", "cdata.jdbc.redshift.RedshiftConnection" };
	private final boolean variant;

	public PostgreSqlProvider(ConnectionSettings settings) {
		this(settings, false);
	}

	public PostgreSqlProvider(ConnectionSettings settings, boolean variant) {
		super(settings);
		this.variant = variant;
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}

	/** The Redshift drivers, which speak PostgreSQL's SQL. */
	public static boolean acceptsVariant(String className) {
		return StringUtils.contains(VARIANTS, className, true);
	}

	@Override
	public String getPlatformName() {
		// Only the variant flag picks the name; nothing checks it against the driver class that
		// was matched.
		return variant ? "Redshift" : "PostgreSQL";
	}
}
