package AltaVia;

/**
 * A value in a query: a literal of a given type, or a named parameter such as <code>@p1</code>.
 */
public class ExpressionSource extends Expression implements LiteralExpression {

    private final LiteralValue value;
    private final boolean parameter;

    /** A literal; a null text is the NULL literal. */
    public ExpressionSource(LiteralType type, String text) {
        this(new LiteralValue(type, text));
    }

    /** A literal; its name is its text. */
    public ExpressionSource(LiteralValue value) {
        super(value.text, null, false);
        this.value = value;
        this.parameter = false;
    }

    /** A parameter reference. */
    public ExpressionSource(String parameterName) {
        super(parameterName, null, false);
        this.value = null;
        this.parameter = true;
    }

    /** The type of the literal; null for a parameter. */
    public LiteralType getLiteralType() {
        return parameter ? null : value.literalType;
    }

    /** The literal value; null for a parameter. */
    @Override
    public LiteralValue getLiteral() {
        return value;
    }

    /** The SQL type of the literal; any type for a parameter. */
    @Override
    public ValueType getValueType() {
        return parameter ? ValueType.any() : new ValueType(value.sqlType);
    }

    /** The literal's value; a parameter is refused. */
    @Override
    public Value evaluate(EvalContext ctx) throws Exception {
        return parameter ? super.evaluate(ctx) : new Value(value.value);
    }

    @Override
    public boolean isStarArgument() {
        return false;
    }

    /** The value as SQL: a parameter as ?, a string quoted as the helper writes it, NULL, or a number or boolean as written. */
    public String toSql(SqlDialectHelper helper) {
        return parameter ? "?" : isNull() ? "NULL" : value.literalType == LiteralType.STRING ? helper.quoteString(getName()) : getName();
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
        ExpressionSource es = parameter ? new ExpressionSource(getName()) : new ExpressionSource(value);
        es.copyFrom(this);
        return es;
    }
}
