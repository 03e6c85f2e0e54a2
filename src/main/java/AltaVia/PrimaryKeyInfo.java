package AltaVia;

/**
 * One column of a table's primary key: its place in the key (from 1), the key's name, the table and the column.
 */
public class PrimaryKeyInfo {
    public final short keySeq;
    public final String keyName;
    public final TableName table;
    public final String columnName;
    public final String description;

    public PrimaryKeyInfo(short keySeq, String keyName, String catalog, String schema, String table, String columnName, String description) {
        this.keySeq = keySeq;
        this.keyName = keyName;
        this.table = TableName.builder(catalog, schema, table).build();
        this.columnName = columnName;
        this.description = description;
    }
}
