package AltaVia;

/**
 * How a provider sends writes: grouped in batches, or one request each.
 */
public enum ProviderMode {
	BATCH, REALTIME
}
