package AltaVia;

/**
 * An expression written in parentheses, e.g. <code>(LOCATE('x', name) - 1)</code> in a select list.
 */
public class WrappedExpr extends Expression {
    private final MappedExpression inner;

    public WrappedExpr(MappedExpression inner) {
        super(null, null, false);
        this.inner = inner;
    }

    public MappedExpression getInner() {
        return inner;
    }

    @Override
    public boolean isConstant() {
        return inner.isConstant();
    }

    @Override
    public Object clone() {
        WrappedExpr copy = new WrappedExpr(inner);
        copy.copyFrom(this);
        return copy;
    }
}
