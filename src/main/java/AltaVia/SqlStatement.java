package AltaVia;

/**
 * Base of the parsed SQL statements; a statement is the context of the statements nested in it.
 */
public abstract class SqlStatement extends SqlNode implements SqlContext {

    /** The statement or context this one is parsed within, or null. */
    protected final SqlContext parent;

    /** The table the statement works on. */
    protected TableName target;
    /** The name of the target table as written. */
    protected String targetName;
    /** The WHERE condition, or null. */
    protected MappedExpression where;

    protected SqlStatement(SqlContext parent) {
        this.parent = parent;
    }

    public TableName getTable() {
        return target;
    }

    public void setTable(TableName table) {
        this.target = table;
    }

    public MappedExpression getWhere() {
        return where;
    }

    public void setWhere(MappedExpression where) {
        this.where = where;
    }

    /** The options of the statement's WITH clause; none unless a statement parses them. */
    public ItemList<StatementOption> getOptions() {
        return new ItemList<StatementOption>();
    }

    /** The values the statement writes, in the order of its columns; none for a statement that writes none. */
    public java.util.List<? extends MappedExpression> getValueList() {
        return new ExpressionList<MappedExpression>();
    }

    /** Hands the statement to a visitor; a statement with no parts of its own to visit does nothing. */
    public void accept(SqlVisitor visitor) throws Exception {
    }

    protected void copyFrom(SqlStatement src) {
        this.target = src.target;
        this.targetName = src.targetName;
        this.where = src.where;
    }

    @Override
    public abstract Object clone();
}
