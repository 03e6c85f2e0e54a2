package AltaVia;

/**
 * Reads a table's metadata (see ODataEntity.wrap).
 */
public interface MetadataReader {
}
