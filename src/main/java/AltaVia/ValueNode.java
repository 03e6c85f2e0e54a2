package AltaVia;

/**
 * A value as a node of the evaluator: sorted and compared by its value (see OrderedNodeSet).
 */
public class ValueNode extends Value implements SortableNode {

    public ValueNode(Object value, boolean isNull) {
        super(value, isNull);
    }

    /** The SQL type name of the value, such as VARCHAR or INTEGER; NULL for NULL. */
    public String getTypeName() {
        Object v = getValue();
        return v == null ? "NULL" : v instanceof Boolean ? "BOOLEAN" : v instanceof Integer ? "INTEGER" : v instanceof Long ? "BIGINT"
                : v instanceof Number ? "DECIMAL" : "VARCHAR";
    }

    /** The value as text, or the default for NULL; the locale is not used by plain values. */
    public String asString(String defaultValue, java.util.Locale locale) {
        return getValue() == null ? defaultValue : String.valueOf(getValue());
    }

    /** The value as it is held, such as a stream. */
    public Object getRawValue() {
        return getValue();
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
