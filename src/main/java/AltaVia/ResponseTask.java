package AltaVia;

/**
 * A piece of work an ItemSender runs, on one of its threads, for the writer of the responses.
 */
public interface ResponseTask {
	void run(ResponseWriter responseWriter) throws Exception;

	/** The task's number, as text. */
	String getIdText();
}
