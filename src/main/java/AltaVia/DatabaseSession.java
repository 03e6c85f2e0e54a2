package AltaVia;

/**
 * A session on a database whose tables can be looked up (JdbcProvider).
 */
public interface DatabaseSession {

    /** The columns of a table, in order; none when the table does not exist. */
    ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception;
}
