package AltaVia;

/**
 * The provider for a driver no other provider knows: the connection string is the JDBC URL, opened with the driver
 * DriverManager finds for it; all its work is JdbcProvider's.
 */
public class GenericJdbcProvider extends JdbcProvider {

	public GenericJdbcProvider(ConnectionSettings settings) {
		super(settings);
	}
}
