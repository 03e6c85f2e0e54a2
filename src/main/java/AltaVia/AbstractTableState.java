package AltaVia;

/**
 * Base of the SELECT states: the table read, and the LIMIT and OFFSET of the query.
 */
public abstract class AbstractTableState extends SqlStatement {

    protected Expression limit;
    protected Expression offset;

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

    /** The OFFSET expression, or null. */
    public Expression getOffset() {
        return offset;
    }
}
