package AltaVia;

/**
 * A condition written as <code>prefix left operator right suffix</code>, with the operator as text. The operator
 * PREDICT TRUE says that the right side is itself a predicate (such as CONTAINS) that holds when the left side is
 * true, and is written alone.
 */
public class ComparisonCondition extends MappedExpression implements Condition {

    private final Expression left;
    private final Expression right;
    private final String prefix;
    private final String operator;
    private final String suffix;

    public ComparisonCondition(Expression left, String prefix, String operator, Expression right, String suffix) {
        this.left = left;
        this.prefix = prefix;
        this.operator = operator;
        this.right = right;
        this.suffix = suffix;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public String getOperator() {
        return operator;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    protected void copyTo(MappedExpression dstExpr) {
    }

    @Override
    public Object clone() {
        return new ComparisonCondition(left, prefix, operator, right, suffix);
    }
}
