package AltaVia;

/**
 * A table or view of a database, as a provider lists it.
 */
public class TableDescriptor {
    private final TableName name;
    private final String type;
    private final String description;

    public TableDescriptor(String catalog, String schema, String name, String type, String description) {
        this.name = TableName.builder(catalog, schema, name).build();
        this.type = type;
        this.description = description;
    }

    public TableName getName() {
        return name;
    }

    /** TABLE or VIEW. */
    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
