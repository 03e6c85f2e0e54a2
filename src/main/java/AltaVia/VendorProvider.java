package AltaVia;

/**
 * The provider for a CData driver (cdata.jdbc.*) without a provider of its own; its work is JdbcProvider's.
 */
public class VendorProvider extends JdbcProvider {

	public VendorProvider(ConnectionSettings settings) {
		super(settings);
	}
}
