package AltaVia;

/**
 * What a wait does when its thread is interrupted: the thread keeps its interrupt flag and the wait fails.
 */
final class ExceptionHandler {

	private ExceptionHandler() {
	}

	static void handle(InterruptedException e) throws MetadataException {
		Thread.currentThread().interrupt();
		throw ExceptionFactory.wrap(e);
	}
}
