package AltaVia;

/**
 * A named object of a database a provider lists (an index column of a table, a function), with its catalog, schema
 * and table, and the column it covers.
 */
public class MetadataEntry {
    private final TableName table;
    private final String name;
    private final String column;

    public MetadataEntry(String catalog, String schema, String table, String name, String column) {
        this.table = TableName.builder(catalog, schema, table).build();
        this.name = name;
        this.column = column;
    }

    /** The table (or, for a function, only the catalog and schema) the entry belongs to. */
    public TableName getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    public String getColumn() {
        return column;
    }
}
