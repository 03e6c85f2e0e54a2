package AltaVia;

/**
 * A metadata query of a client (such as INFORMATION_SCHEMA.STATISTICS) answered from the schemas of its
 * connection: the columns it asks for (header) and the filters its parameters give.
 */
abstract class MetaDataResultSet {

    protected final MetaDataConnection connection;
    /** The client's query, as errors report it. */
    protected final String query;
    protected final ColumnInfo[] header;
    /** Where the errors met on the way are reported; null drops them. */
    protected final MetaDataErrorHandler errorHandler;
    /** The index the query asks for (parameter INDEX_NAME), or null. */
    protected String indexNameFilter;

    protected MetaDataResultSet(MetaDataConnection conn, QueryParameter[] params) {
        this.connection = conn;
        this.query = conn.query;
        this.header = conn.columns;
        this.errorHandler = conn.errorHandler;
        for (QueryParameter p : params) {
            if ("INDEX_NAME".equalsIgnoreCase(p.getName())) {
                indexNameFilter = p.getValue();
            }
        }
    }

    protected MetaDataConnection getMetaData() {
        return connection;
    }

    /** Runs the query: its rows. */
    public abstract TableSpec execute() throws Exception;
}
