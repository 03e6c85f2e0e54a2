package AltaVia;

/**
 * A named object of a database a provider lists: an index (with the table and the column it covers) or a function
 * (with its catalog and schema).
 */
public class MetadataEntry {
    public final TableName table;
    public final String name;
    public final String column;

    public MetadataEntry(String catalog, String schema, String table, String name, String column) {
        this.table = TableName.builder(catalog, schema, table).build();
        this.name = name;
        this.column = column;
    }
}
