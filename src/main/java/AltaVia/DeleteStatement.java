package AltaVia;

/**
 * A parsed DELETE statement.
 */
public class DeleteStatement extends SqlStatement {

    /** The SELECT that picks the rows to delete by key (DELETE ... WHERE key IN (SELECT ...)); null for a plain WHERE. */
    protected AbstractTableState filterQuery;

    public DeleteStatement(SqlContext parent) {
        super(parent);
    }

    public AbstractTableState getFilterQuery() {
        return filterQuery;
    }

    @Override
    public Object clone() {
        DeleteStatement s = new DeleteStatement(null);
        s.copyFrom(this);
        s.filterQuery = filterQuery;
        return s;
    }
}
