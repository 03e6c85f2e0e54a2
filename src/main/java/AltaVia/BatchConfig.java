package AltaVia;

/**
 * How a provider batches writes.
 */
public class BatchConfig {
	public static final BatchConfig DEFAULT = new BatchConfig();

	protected boolean enabled;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
