package AltaVia;

/**
 * The operation classes a provider loads by name (FormatterLoader.loadOperation): execute runs one on a writer that
 * holds its inputs and the "connection", and takes the rows it writes.
 */
public interface ProviderMarker
{
	void execute(MetadataTableWriter writer) throws MetadataException;
}
