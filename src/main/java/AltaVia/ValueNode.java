package AltaVia;

/**
 * A value as a node of the evaluator: sorted and compared by its value (see OrderedNodeSet).
 */
public class ValueNode extends Value implements SortableNode {

    public ValueNode(Object value, boolean isNull) {
        super(value, isNull);
    }

    @Override
    public Object getDefault() {
        return getValue();
    }

    @Override
    public void setValue(Object value) {
        set(value, value == null);
    }

    /** Sets the NULL flag: NULL when the flag is Boolean.TRUE. */
    @Override
    public void setFlag(Object value) {
        set(getValue(), Boolean.TRUE.equals(value));
    }

    @Override
    public boolean isSingleWildcard() {
        return "*".equals(getValue());
    }

    @Override
    public int compareWith(SortableNode other, QueryContext ctx) {
        return ctx.getComparer().compare(getValue(), other.getDefault());
    }

    @Override
    public int getKind() {
        return NodeTypes.VALUE.kind.getId();
    }

    @Override
    public int getCode() {
        return -99;
    }
}
