package AltaVia;

/**
 * A database's own bulk loader (JdbcProvider.createBulkCopy): it writes the rows a reader gives into the
 * destination table, each row's values in the order of the column mappings.
 */
public interface BulkCopy {

    void setDestinationTable(TableName table);

    TableName getDestinationName();

    void setColumnMappings(ColumnInfo[] columns);

    ColumnInfo[] getColumnMappings();

    void writeToServer(TableDataReader reader) throws Exception;
}
