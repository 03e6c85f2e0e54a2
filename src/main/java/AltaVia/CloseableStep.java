package AltaVia;

/**
 * Told when a request an operation submitted through its writer (MetadataTableWriter.submit) has written its
 * result row, so the operation can end its part.
 */
public interface CloseableStep {

	void close(ColumnProperties result) throws MetadataException;
}
