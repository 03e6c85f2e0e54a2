package AltaVia;

/**
 * A SELECT of one table (stored or derived): its select list, table and WHERE condition.
 */
public class SelectNode extends AbstractTableState {

    public SelectNode(SqlContext parent) {
        super(parent);
    }

    /** The SELECT of its derived table, or none when it reads a stored table. */
    public java.util.List<AbstractTableState> getChildren() {
        return getTable() != null && getTable().isDerived() ? java.util.Collections.singletonList(getTable().getSubquery())
                : java.util.Collections.<AbstractTableState>emptyList();
    }

    @Override
    public Object clone() {
        SelectNode s = new SelectNode(parent);
        s.copyFrom(this);
        return s;
    }
}
