package AltaVia;

/**
 * Takes the rows JsonRowReader reads, one at a time, as the writer's current row.
 */
public interface JsonRecordHandler {
	void onRecord(MetadataTableWriter writer) throws MetadataException;
}
