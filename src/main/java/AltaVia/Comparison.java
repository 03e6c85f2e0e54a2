package AltaVia;

/**
 * A comparison of two expressions, such as <code>Name = @p1</code>.
 */
public class Comparison extends MappedExpression implements Condition {

    /** A condition that always holds: <code>1 = 1</code>. */
    public static final Comparison TRUE_NODE = new Comparison(new ExpressionSource(LiteralType.NUMBER, "1"),
            ComparisonOperator.EQUAL, new ExpressionSource(LiteralType.NUMBER, "1"));

    private final MappedExpression left;
    private final ComparisonOperator operator;
    private final MappedExpression right;

    public Comparison(MappedExpression left, ComparisonOperator operator, MappedExpression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public MappedExpression getLeft() {
        return left;
    }

    public ComparisonOperator getOperator() {
        return operator;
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
        return new Comparison(left, operator, right);
    }
}
