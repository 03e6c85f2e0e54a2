package AltaVia;

/**
 * Context that the in-memory evaluator evaluates nodes in: the query context and the current row.
 */
public class EvalContext extends QueryContext {

    private RowValue row;

    /** The row that column references read, or null. */
    public RowValue getRow() {
        return row;
    }

    public void setRow(RowValue row) {
        this.row = row;
    }
}
