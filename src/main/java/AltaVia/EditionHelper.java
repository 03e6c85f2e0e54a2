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
}
