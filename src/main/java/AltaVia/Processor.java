package AltaVia;

/**
 * Reads the row a Reader is on for the statement that writes the reader's rows (BaseEntityWriter).
 */
class Processor implements RowProcessor
{
	private final Reader reader;

	Processor(Reader reader, QueryText query, Connection2 connection)
	{
		this.reader = reader;
	}

	public String process(String text) throws Exception
	{
		// Returns null while the reader is not positioned on a row.
		return reader.getRow() == null ? null : reader.getRow().get(text);
	}

	public boolean isReady() throws Exception
	{
		return reader.getRow() != null;
	}
}
