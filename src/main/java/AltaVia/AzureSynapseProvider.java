package AltaVia;

/**
 * The provider ConnectionFactory picks for Azure Synapse (CData's Azure Synapse driver); its work is JdbcProvider's.
 */
public class AzureSynapseProvider extends JdbcProvider {
	/**
	 * Both the driver class and its connection class name pick this provider.
	 */
	private static final String[] DRIVERS = { "cdata.jdbc.azuresynapse.AzureSynapseDriver", "cdata.jdbc.azuresynapse.AzureSynapseConnection" };

	public AzureSynapseProvider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when StringUtils.contains finds the class name among DRIVERS.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
