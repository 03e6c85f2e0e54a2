package AltaVia;

/**
 * Keeps the first error of the tasks that run at once (see ItemSender).
 */
public class ErrorCollector {
	private Throwable error;

	private ErrorCollector() {
	}

	public static ErrorCollector create() {
		return new ErrorCollector();
	}

	public synchronized void add(Throwable error) {
		if (this.error == null)
			this.error = error;
	}

	public synchronized boolean hasErrors() {
		return error != null;
	}

	/** The first error, or null. */
	public synchronized Throwable getError() {
		return error;
	}
}
