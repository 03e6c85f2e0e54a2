package AltaVia;

/**
 * Base of the SELECT states: the table read, and the LIMIT and OFFSET of the query.
 */
public abstract class AbstractTableState extends SqlStatement {

    protected Expression limit;
    protected Expression offset;
    /** The select list. */
    protected NodeList<Expression> columns = new NodeList<Expression>();
    /** The ORDER BY items, in order. */
    protected java.util.List<ValueDescriptor> records = new java.util.ArrayList<ValueDescriptor>();
    /** The UNION (or other set operation) that combines this SELECT with the next one, or null. */
    protected SetOperation setOperation;

    protected AbstractTableState(SqlContext parent) {
        super(parent);
    }

    public String getTableName() {
        return target != null ? target.getName() : targetName;
    }

    /** The service's entity set name of the table (property other:entitysetname), else the table name. */
    public String getEntitySetName() {
        String setName = target == null ? null : target.getProperty("other:entitysetname");
        return setName != null && setName.length() > 0 ? setName : getTableName();
    }

    /** The LIMIT expression, or null. */
    public Expression getLimit() {
        return limit;
    }

    /** The paging clause that stands for the LIMIT and OFFSET (a dialect's rewrite), or null. */
    protected TableContext paging;

    public TableContext getPaging() {
        return paging;
    }

    public void setPaging(TableContext paging) {
        this.paging = paging;
    }

    /** The OFFSET expression, or null. */
    public Expression getOffset() {
        return offset;
    }

    public NodeList<Expression> getColumns() {
        return columns;
    }

    public void setColumns(NodeList<Expression> columns) {
        this.columns = columns;
    }

    /** True when the select list holds a <code>*</code> or a <code>t.*</code>. */
    public boolean hasStarColumn() {
        for (Expression e : columns) {
            if (e instanceof WildcardColumn) {
                return true;
            }
        }
        return false;
    }

    /** The WHERE condition as a condition (a Comparison, or conditions joined by AND / OR); null when there is none. */
    public Condition getFilter() {
        return where instanceof Condition ? (Condition) where : null;
    }

    /** The ORDER BY items. */
    public java.util.List<ValueDescriptor> getRecords() {
        return records;
    }

    /** The LIMIT as a number of rows; 0 when there is none. */
    public int getPrimaryPosition() {
        return limit == null ? 0 : limit.getLiteral().getInt(0);
    }

    /** The OFFSET as a number of rows; 0 when there is none. */
    public int getSecondaryPosition() {
        return offset == null ? 0 : offset.getLiteral().getInt(0);
    }

    /** Sets the LIMIT. */
    public void setPrimaryDataset(Expression limit) {
        this.limit = limit;
    }

    public SetOperation getSetOperation() {
        return setOperation;
    }

    public void setSetOperation(SetOperation setOperation) {
        this.setOperation = setOperation;
    }

    protected void copyFrom(AbstractTableState src) {
        super.copyFrom(src);
        limit = src.limit;
        offset = src.offset;
        columns = new NodeList<Expression>();
        columns.addAll(src.columns);
        records = new java.util.ArrayList<ValueDescriptor>(src.records);
        setOperation = src.setOperation;
    }
}
