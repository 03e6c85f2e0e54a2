package AltaVia;

/**
 * A parsed UPDATE statement.
 */
public class UpdateStatement extends SqlStatement {

    /** The SELECT that picks the rows to update by key (UPDATE ... WHERE key IN (SELECT ...)); null for a plain WHERE. */
    protected AbstractTableState filterQuery;

    public UpdateStatement(SqlContext parent) {
        super(parent);
    }

    public AbstractTableState getFilterQuery() {
        return filterQuery;
    }

    @Override
    public Object clone() {
        UpdateStatement s = new UpdateStatement(null);
        s.copyFrom(this);
        s.filterQuery = filterQuery;
        return s;
    }
}
