package AltaVia;

/**
 * The list of the nodes of a statement: its select list, or the tables a join reads.
 */
public class NodeList<E> extends ExpressionList<E> {
    private static final long serialVersionUID = 1L;

    /** True for a select list that is a single unqualified <code>*</code>. */
    public boolean isWildcard() {
        return size() == 1 && get(0) instanceof WildcardColumn && ((WildcardColumn) get(0)).getTable() == null;
    }
}
