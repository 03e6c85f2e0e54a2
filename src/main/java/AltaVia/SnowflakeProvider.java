package AltaVia;

/**
 * The provider for CData's Snowflake driver (cdata.jdbc.snowflake.SnowflakeDriver), which stores unquoted names in
 * upper case; its work is JdbcProvider's.
 */
public class SnowflakeProvider extends JdbcProvider {

	public SnowflakeProvider(ConnectionSettings settings) {
		super(settings);
	}
}
