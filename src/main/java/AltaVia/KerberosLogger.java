/*
 * Forwards Kerberos context messages to an optional LogSink with a "[Kerberos]" prefix and the
 * "Kerberos" category; direction messages use level 3, and after detachLogger both callbacks log
 * nothing.
 */
package AltaVia;

class KerberosLogger extends KerberosContext {
	private LogSink logger = null;
	
	public KerberosLogger(Object source, Object context, LogSink log) {
		super(source, context);
		logger = log;
	}

	@Override
	public void logMessage(int level, String message, String clientInfo) {
		if (logger != null)
			logger.log(level, "[Kerberos] "+message, "Kerberos");
	}

	@Override
	public void logDirection(int direction, String message) {
		if (logger != null)
			logger.log(3, "[Kerberos] Direction: "+direction + ", Description: "+message, "Kerberos");
	}

	public void detachLogger() {
		logger = null;
	}
}
