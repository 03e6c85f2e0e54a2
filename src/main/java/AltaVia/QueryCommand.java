package AltaVia;

/**
 * A query a provider runs (JdbcProvider.execute), with the number of times it is run.
 */
public class QueryCommand {
    private final QueryText query;
    private final int count;

    public QueryCommand(QueryText query, int count) {
        this.query = query;
        this.count = count;
    }

    public QueryText getQuery() {
        return query;
    }

    public int getCount() {
        return count;
    }
}
