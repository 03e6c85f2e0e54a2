package AltaVia;

/**
 * Reads the values of the row at hand, for a ProcessingEntityConverter.
 */
public interface RowProcessor {
	/** The value of the column of that name in the row at hand; null when the row has none. */
	String process(String text) throws Exception;

	/** True when there is a row at hand. */
	boolean isReady() throws Exception;
}
