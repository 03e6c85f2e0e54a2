package AltaVia;

/**
 * Takes log lines: a verbosity level, the text and the category (module) that wrote it.
 */
public interface LogSink {
	void log(int level, String message, String category);
}
