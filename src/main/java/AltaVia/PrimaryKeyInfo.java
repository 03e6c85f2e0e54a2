package AltaVia;

/**
 * One column of a table's primary key.
 */
public class PrimaryKeyInfo {
    private final short keySeq;
    private final String keyName;
    private final TableName table;
    private final String columnName;
    private final String description;

    public PrimaryKeyInfo(short keySeq, String keyName, String catalog, String schema, String table, String columnName, String description) {
        this.keySeq = keySeq;
        this.keyName = keyName;
        this.table = TableName.builder(catalog, schema, table).build();
        this.columnName = columnName;
        this.description = description;
    }

    /** The column's place in the key, from 1. */
    public short getKeySeq() {
        return keySeq;
    }

    public String getKeyName() {
        return keyName;
    }

    public TableName getTable() {
        return table;
    }

    public String getColumnName() {
        return columnName;
    }
}
