package AltaVia;

/**
 * The provider ConnectionFactory picks for Snowflake (Snowflake's driver); its work is JdbcProvider's.
 */
public class SnowflakeJdbcProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "net.snowflake.client.jdbc.SnowflakeDriver" };

	public SnowflakeJdbcProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
