/*
 * Holds an operator and two operand nodes, none of which change after construction; the expression
 * counts as constant only when both operands do.
 */
package AltaVia;

/**
 * An arithmetic expression of two operands, such as <code>-1 * n</code>.
 */
public class BinaryExpr extends MappedExpression {

    private final ArithmeticOp operator;
    private final MappedExpression left;
    private final MappedExpression right;

    public BinaryExpr(ArithmeticOp operator, MappedExpression left, MappedExpression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public ArithmeticOp getOperator() {
        return operator;
    }

    public MappedExpression getLeft() {
        return left;
    }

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
        // The clone shares the same operand nodes instead of cloning them, so both copies see any
        // change made inside an operand.
        return new BinaryExpr(operator, left, right);
    }
}
