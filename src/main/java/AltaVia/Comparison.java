package AltaVia;

/**
 * A comparison of two expressions, such as <code>Name = @p1</code>.
 */
public class Comparison extends MappedExpression implements Condition, ColumnCondition {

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

    /** The column compared: the left side's, when it is a column; else null. */
    @Override
    public String getColumnName() {
        return left instanceof ColumnReference ? ((ColumnReference) left).getColumnName() : null;
    }

    /** What the column is compared to: the right side. */
    @Override
    public SqlNode getOperand() {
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
