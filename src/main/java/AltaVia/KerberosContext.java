package AltaVia;

/**
 * Base of a Kerberos exchange: the hooks through which the exchange reports what it does.
 */
abstract class KerberosContext {
	/** The component the exchange runs for and its security context, as components take them; the base uses neither. */
	public KerberosContext(Object source, Object context) {
	}

	/** A line about the exchange, at a verbosity level; clientInfo names the client it concerns. */
	public abstract void logMessage(int level, String message, String clientInfo);

	/** A message sent or received, the direction given as a number, with its description. */
	public abstract void logDirection(int direction, String message);
}
