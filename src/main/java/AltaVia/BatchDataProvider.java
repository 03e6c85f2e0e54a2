package AltaVia;

/**
 * A provider that groups the writes of another provider into batches.
 */
public class BatchDataProvider implements DataSource {
	protected final ConnectionSettings settings;
	protected final DataProvider provider;
	protected final BatchConfig config;

	public BatchDataProvider(ConnectionSettings settings, DataProvider provider, BatchConfig config) {
		this.settings = settings;
		this.provider = provider;
		this.config = config;
	}
}
