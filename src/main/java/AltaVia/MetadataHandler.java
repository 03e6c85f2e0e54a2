package AltaVia;

/**
 * Takes the rows a MetadataQuery reads, one at a time, as the writer's current row.
 */
public interface MetadataHandler {
	void handleResult(MetadataTableWriter result) throws MetadataException;
}
