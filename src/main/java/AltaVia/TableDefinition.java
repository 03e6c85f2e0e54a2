package AltaVia;

/**
 * The definition of a table to make: its name.
 */
public class TableDefinition {

    private final TableName table;

    private TableDefinition(TableName table) {
        this.table = table;
    }

    /** The definition of the table a statement works on; a statement that names none is refused. */
    public static TableDefinition forTable(TableName table) throws MetadataException {
        if (table == null || StringUtils.isNullOrEmpty(table.getName())) {
            throw ExceptionFactory.create(ErrorCategory.SQL, "The statement names no table.");
        }
        return new TableDefinition(table);
    }

    /** The statement that makes the table. */
    public SqlStatement createStatement() {
        return new CreateTableStatement(table);
    }
}
