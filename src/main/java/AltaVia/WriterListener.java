package AltaVia;

/**
 * Takes the rows a ResponseParser reads from a response, one at a time, as the writer's current row.
 */
public interface WriterListener {
	void addRowFromValue(MetadataTableWriter writer) throws MetadataException;
}
