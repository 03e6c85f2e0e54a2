package AltaVia;

/**
 * Base of a Kerberos exchange: the component it runs for, its security context, and the hooks through
 * which the exchange reports what it does.
 */
abstract class KerberosContext {
	protected final Object source;
	protected final Object context;

	public KerberosContext(Object source, Object context) {
		this.source = source;
		this.context = context;
	}

	/** A line about the exchange, at a verbosity level; clientInfo names the client it concerns. */
	public abstract void logMessage(int level, String message, String clientInfo);

	/** A message sent or received, the direction given as a number, with its description. */
	public abstract void logDirection(int direction, String message);
}
