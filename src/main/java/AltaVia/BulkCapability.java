package AltaVia;

/**
 * Whether the service supports an SDK message (such as CreateMultiple) for a table, and the degree of parallelism
 * it suggests for such requests (its x-ms-dop-hint).
 */
public class BulkCapability {
	private final String name;
	private final boolean supported;
	private final int parallelism;

	public BulkCapability(String name, boolean supported, int parallelism) {
		this.name = name;
		this.supported = supported;
		this.parallelism = parallelism;
	}

	public String getName() {
		return name;
	}

	public boolean isSupported() {
		return supported;
	}

	public int getParallelism() {
		return parallelism;
	}
}
