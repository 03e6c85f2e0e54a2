package AltaVia;

/**
 * A table or view of a database, as a provider lists it.
 */
public class TableDescriptor {
    public final TableName table;
    /** TABLE or VIEW. */
    public final String type;
    public final String description;

    public TableDescriptor(String catalog, String schema, String name, String type, String description) {
        this.table = TableName.builder(catalog, schema, name).build();
        this.type = type;
        this.description = description;
    }
}
