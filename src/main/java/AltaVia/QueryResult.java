package AltaVia;

/**
 * The result of a run: the rows of its query (null when it has none), the rows it affected (-1 when it reports
 * none), and whether the query ran with change tracking.
 */
public class QueryResult {

    private final TableSpec rows;
    private final int updateCount;
    private final boolean changeTracking;

    public QueryResult(TableSpec rows, int updateCount, boolean changeTracking) {
        this.rows = rows;
        this.updateCount = updateCount;
        this.changeTracking = changeTracking;
    }

    public TableSpec getRows() {
        return rows;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public boolean isChangeTracking() {
        return changeTracking;
    }
}
