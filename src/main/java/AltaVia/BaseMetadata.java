package AltaVia;

/**
 * The metadata of a service for a connection's settings, over a parent source (null for the service itself).
 */
public class BaseMetadata {
	protected final ConnectionSettings settings;
	protected final BaseMetadata parent;

	public BaseMetadata(ConnectionSettings settings, BaseMetadata parent) {
		this.settings = settings;
		this.parent = parent;
	}
}
