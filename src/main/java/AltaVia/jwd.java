package AltaVia;

/**
 * The provider ConnectionFactory picks for Azure Synapse (CData's Azure Synapse driver); its work is JdbcProvider's.
 */
public class jwd extends JdbcProvider {
	private static final String[] DRIVERS = { "cdata.jdbc.azuresynapse.AzureSynapseDriver", "cdata.jdbc.azuresynapse.AzureSynapseConnection" };

	public jwd(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
