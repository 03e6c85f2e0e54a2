package AltaVia;

/**
 * Metadata kept for the connection once read from its source.
 */
public class CachedMetadata extends BaseMetadata {
	public CachedMetadata(ConnectionSettings settings, BaseMetadata source) {
		super(settings, source);
	}
}
