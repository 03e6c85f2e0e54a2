package AltaVia;

/**
 * The MetadataReader of a MetadataSource.
 */
public class SourceMetadataReader implements MetadataReader {
    private final MetadataSource source;

    public SourceMetadataReader(MetadataSource source) {
        this.source = source;
    }
}
