package AltaVia;

/**
 * A parsed INSERT statement.
 */
public class InsertStatement extends SqlStatement {

    /** The SELECT an INSERT ... SELECT takes its rows from; null for VALUES. */
    protected AbstractTableState sourceQuery;

    public InsertStatement(SqlContext parent) {
        super(parent);
    }

    public AbstractTableState getSourceQuery() {
        return sourceQuery;
    }

    @Override
    public Object clone() {
        InsertStatement s = new InsertStatement(null);
        s.copyFrom(this);
        s.sourceQuery = sourceQuery;
        return s;
    }
}
