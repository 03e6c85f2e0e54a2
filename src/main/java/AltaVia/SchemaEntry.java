package AltaVia;

/**
 * A schema of a connection and the provider of its tables' metadata.
 */
public class SchemaEntry {

    public final String schema;
    public final JdbcMetadataProvider provider;

    public SchemaEntry(String schema, JdbcMetadataProvider provider) {
        this.schema = schema;
        this.provider = provider;
    }
}
