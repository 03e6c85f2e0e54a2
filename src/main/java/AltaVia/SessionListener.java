package AltaVia;

/** Listens to a SessionWrapper: the log messages and the progress of its JOSE client. */
public interface SessionListener
{
	void message(int severity, String message);

	void progress(long bytesProcessed, int percentProcessed);
}
