package AltaVia;

import java.util.List;

/**
 * Base of the aggregate nodes (SUM, COUNT...): the function's name, and the node as a computed result column.
 */
public abstract class BaseAggregate extends ExpressionNode implements ColumnSource {

    private final String functionName;
    /** The node that the aggregate's column belongs to; may be null. */
    protected final ColumnSource owner;

    protected BaseAggregate(String functionName, ColumnSource owner) {
        this.functionName = functionName;
        this.owner = owner;
    }

    public String getFunctionName() {
        return functionName;
    }

    @Override
    public Value evaluate(EvalContext ctx) throws Exception {
        return evaluateAggregate(ctx);
    }

    /** The aggregate's value so far. */
    protected abstract Value evaluateAggregate(EvalContext ctx) throws Exception;

    /** Replaces a child node; a null old node adds the new one. */
    public abstract void replaceExpression(ExpressionNode oldNode, ExpressionNode newNode);

    public abstract List<ExpressionNode> getChildren();

    /** True for an aggregate over a window (OVER). */
    public abstract boolean isWindowed();

    /** True when the rows must come in order. */
    public abstract boolean isOrdered();

    public abstract boolean isCountAggregate();

    public abstract boolean isCount();
}
