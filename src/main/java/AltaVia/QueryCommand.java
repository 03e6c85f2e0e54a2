package AltaVia;

/**
 * A query a provider runs (JdbcProvider.execute).
 */
public class QueryCommand {
    private final QueryText query;

    /** The kind is 1 for the statements the providers run (DDL and changes); it does not change how they run. */
    public QueryCommand(QueryText query, int kind) {
        this.query = query;
    }

    public QueryText getQuery() {
        return query;
    }
}
