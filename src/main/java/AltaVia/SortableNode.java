package AltaVia;

/**
 * A node that an OrderedNodeSet keeps sorted: a value, or a set of values.
 */
public interface SortableNode {

    /** The node's value. */
    Object getDefault();

    void setValue(Object value);

    void setFlag(Object value);

    /** True when the node stands for any value (a lone <code>*</code>); such a node sorts first. */
    boolean isSingleWildcard();

    /** Negative, zero or positive as this node sorts before, with or after the other. */
    int compareWith(SortableNode other, QueryContext ctx);

    /** The id of the node's kind (see NodeTypes). */
    int getKind();

    /** The java.sql.Types code of the node's value; -99 when it has none. */
    int getCode();
}
