/*
 * Holds two conditions joined by a logical operator and exposes them through the
 * operator-expression accessors. The node is constant only when both sides are, so one side that
 * depends on a row or parameter makes the whole non-constant.
 */
package AltaVia;

/**
 * Two conditions joined by AND or OR.
 */
public class LogicalExpression extends MappedExpression implements OperatorExpression, Condition {

    private final MappedExpression left;
    private final LogicalOperator operator;
    private final MappedExpression right;

    public LogicalExpression(MappedExpression left, LogicalOperator operator, MappedExpression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    @Override
    public MappedExpression getLeft() {
        return left;
    }

    @Override
    public LogicalOperator getOperator() {
        return operator;
    }

    @Override
    public MappedExpression getRight() {
        return right;
    }

    @Override
    public boolean isConstant() {
        return left.isConstant() && right.isConstant();
    }

    @Override
    protected void copyTo(MappedExpression dstExpr) {
    }

    @Override
    public Object clone() {
        // The copy shares the same child nodes; neither side is cloned.
        return new LogicalExpression(left, operator, right);
    }
}
