package AltaVia;

/**
 * The provider ConnectionFactory picks for Firebird (the Firebird driver); its work is JdbcProvider's.
 */
public class FirebirdProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "org.firebirdsql.jdbc.FBDriver" };

	public FirebirdProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		// True only when className is among DRIVERS. It is static, so it needs no instance or
		// settings.
		return StringUtils.contains(DRIVERS, className, true);
	}
}
