package AltaVia;

/**
 * Base of the SELECT states: the table read, and the LIMIT and OFFSET of the query.
 */
public abstract class AbstractTableState extends SqlStatement {

    protected Expression limit;
    protected Expression offset;
    /** The select list. */
    protected NodeList<Expression> columns = new NodeList<Expression>();
    /** The WHERE condition, or null. */
    protected MappedExpression where;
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

    public MappedExpression getWhere() {
        return where;
    }

    /** The WHERE condition as a condition (a Comparison, or conditions joined by AND / OR); null when there is none. */
    public Condition getFilter() {
        return where instanceof Condition ? (Condition) where : null;
    }

    public void setWhere(MappedExpression where) {
        this.where = where;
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
        where = src.where;
        setOperation = src.setOperation;
    }
}
