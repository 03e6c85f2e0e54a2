package AltaVia;

/**
 * Root of the SQL expression nodes.
 */
public abstract class MappedExpression extends ExpressionNode {

    /** True when the node's value does not depend on a row or a parameter. */
    public abstract boolean isConstant();

    /** A node that has no value of its own in the evaluator is refused. */
    @Override
    public Value evaluate(EvalContext ctx) throws Exception {
        throw new MetadataException("Expression", Messages.format("The expression {0} cannot be evaluated.", getName()));
    }

    /** The literal value of the node, or null when the node is not a literal. */
    public LiteralValue getLiteral() {
        return null;
    }

    @Override
    public LiteralValue getValue() {
        return getLiteral();
    }

    /** The type of the node's value; any type when it is not known. */
    public ValueType getValueType() {
        return ValueType.any();
    }

    /** Copies the state of this node into the given node. */
    protected abstract void copyTo(MappedExpression dstExpr);

    /** Takes over the state of the given node. */
    public void copyFrom(MappedExpression srcExpr) {
        srcExpr.copyTo(this);
    }

    @Override
    public abstract Object clone();
}
