package AltaVia;

/**
 * The Dynamics 365 edition a connection is set to (its Edition property, such as "FinOpsOnline").
 */
public final class EditionHelper {
	private EditionHelper() {
	}

	public static String getEdition(ConnectionSettings settings) {
		return settings.getProperty("Edition");
	}

	public static String getEditionFromContext(MetadataTableWriter context) {
		return getEdition(context.getSettings());
	}

	/** The dialect of the edition: DynamicsConnectionHandler for F&O, HumanResources and Commerce, else (CRM) CrmDialectExtension. */
	public static ConnectionHandler getHandler(ConnectionSettings settings) {
		return StringUtils.contains(new String[] { "FinOpsOnline", "FinOpsOnPremise", "HumanResources", "Commerce" }, getEdition(settings), true)
				? new DynamicsConnectionHandler() : new CrmDialectExtension();
	}
}
