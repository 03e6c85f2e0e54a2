package AltaVia;

/**
 * A value a statement assigns to a column, as in <code>INSERT INTO t (name) VALUES ('A')</code>: named by the
 * column, its node is the value.
 */
public class ColumnAssignment extends Expression {

    private MappedExpression value;

    public ColumnAssignment(String column, MappedExpression value) {
        super(column, null, false);
        this.value = value;
    }

    /** The value assigned. */
    @Override
    public MappedExpression getNode() {
        return value;
    }

    /** True when the value is NULL. */
    @Override
    public boolean isNull() {
        return value instanceof Expression && ((Expression) value).isNull();
    }

    @Override
    public boolean isConstant() {
        return value.isConstant();
    }

    @Override
    public Object clone() {
        ColumnAssignment c = new ColumnAssignment(getName(), value);
        c.copyFrom(this);
        return c;
    }
}
