package AltaVia;

/**
 * A value in a query: a literal of a given type, or a named parameter such as <code>@p1</code>.
 */
public class ExpressionSource extends Expression {

    private final LiteralType literalType;
    private final boolean parameter;

    /** A literal; a null text is the NULL literal. */
    public ExpressionSource(LiteralType type, String text) {
        super(text, null, false);
        this.literalType = type;
        this.parameter = false;
    }

    /** A parameter reference. */
    public ExpressionSource(String parameterName) {
        super(parameterName, null, false);
        this.literalType = null;
        this.parameter = true;
    }

    /** The type of the literal; null for a parameter. */
    public LiteralType getLiteralType() {
        return literalType;
    }

    public boolean isParameter() {
        return parameter;
    }

    @Override
    public boolean isConstant() {
        return !parameter;
    }

    @Override
    public boolean isNull() {
        return !parameter && getName() == null;
    }

    @Override
    public Object clone() {
        ExpressionSource es = parameter ? new ExpressionSource(getName()) : new ExpressionSource(literalType, getName());
        es.copyFrom(this);
        return es;
    }
}
