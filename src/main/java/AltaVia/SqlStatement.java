package AltaVia;

/**
 * Base of the parsed SQL statements.
 */
public abstract class SqlStatement {

    /** The table the statement works on. */
    protected TableName target;
    /** The name of the target table as written. */
    protected String targetName;

    public TableName getTable() {
        return target;
    }

    protected void copyFrom(SqlStatement src) {
        this.target = src.target;
        this.targetName = src.targetName;
    }

    @Override
    public abstract Object clone();
}
