package AltaVia;

/**
 * A provider that reads and writes a service's data with the metadata given.
 */
public class DataProvider implements DataSource {
	protected final ConnectionSettings settings;
	protected final CachedMetadata metadata;

	public DataProvider(ConnectionSettings settings, CachedMetadata metadata) {
		this.settings = settings;
		this.metadata = metadata;
	}
}
