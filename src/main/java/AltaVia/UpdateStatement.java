package AltaVia;

/**
 * A parsed UPDATE statement.
 */
public class UpdateStatement extends SqlStatement {

    /** The SELECT that picks the rows to update by key (UPDATE ... WHERE key IN (SELECT ...)); null for a plain WHERE. */
    protected AbstractTableState filterQuery;
    /** The columns the statement sets, with their values. */
    private FieldList columns = new FieldList();

    public UpdateStatement(SqlContext parent) {
        super(parent);
    }

    public AbstractTableState getFilterQuery() {
        return filterQuery;
    }

    public FieldList getColumns() {
        return columns;
    }

    public void setColumns(FieldList columns) {
        this.columns = columns;
    }

    /** The columns the statement sets; the rows of the filter query give their values. */
    public ColumnList getTarget() {
        return new ColumnList(filterQuery == null ? new NodeList<Expression>() : filterQuery.getColumns());
    }

    @Override
    public Object clone() {
        UpdateStatement s = new UpdateStatement(null);
        s.copyFrom(this);
        s.filterQuery = filterQuery;
        s.columns = columns;
        return s;
    }
}
