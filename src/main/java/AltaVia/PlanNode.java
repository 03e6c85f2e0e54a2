package AltaVia;

/**
 * A SELECT of the query plan that reads its tables through table references.
 */
public abstract class PlanNode extends AbstractTableState {

    protected PlanNode(SqlContext parent) {
        super(parent);
    }

    /** The first table the node reads. */
    public abstract TableRef getPrimaryTable();
}
