package AltaVia;

/**
 * A table whose metadata a MetadataReader reads (see ODataEntity.wrap).
 */
public interface MetadataSource {
}
