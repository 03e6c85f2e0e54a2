package AltaVia;

/**
 * A value of the in-memory evaluator: what an expression node evaluates to for a row, or NULL.
 */
public class Value {

    private Object value;
    private boolean isNull;

    /** The given object; a null object is NULL. */
    public Value(Object value) {
        this(value, value == null);
    }

    public Value(Object value, boolean isNull) {
        this.value = value;
        this.isNull = isNull;
    }

    /** The object, or null for NULL. */
    public Object getValue() {
        return isNull ? null : value;
    }

    public boolean isNull() {
        return isNull;
    }

    protected void set(Object value, boolean isNull) {
        this.value = value;
        this.isNull = isNull;
    }

    @Override
    public String toString() {
        return isNull ? "NULL" : String.valueOf(value);
    }
}
