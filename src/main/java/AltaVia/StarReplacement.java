package AltaVia;

/**
 * The <code>*</code> argument of an aggregate, evaluated as a constant (COUNT(*) counts every row).
 */
public class StarReplacement extends ExpressionNode implements LiteralExpression {

    private final ExpressionSource constant;
    private final String alias;

    /**
     * @param constant the value that stands for the <code>*</code>.
     * @param owner the aggregate the argument belongs to (the constant does not depend on it).
     * @param alias the name of the argument.
     */
    public StarReplacement(ExpressionSource constant, ColumnSource owner, String alias) {
        this.constant = constant;
        this.alias = alias;
    }

    @Override
    public Value evaluate(EvalContext ctx) throws Exception {
        return constant.evaluate(ctx);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public boolean isStarArgument() {
        return true;
    }

    @Override
    public String getName() {
        return alias;
    }
}
