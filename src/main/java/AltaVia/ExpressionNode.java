package AltaVia;

import java.sql.Types;

/**
 * A node that the in-memory evaluator prepares once and then evaluates for each row.
 */
public abstract class ExpressionNode {

    /** The node's value for the context's current row. */
    public abstract Value evaluate(EvalContext ctx) throws Exception;

    /** True when the node's value does not depend on a row or a parameter. */
    public abstract boolean isConstant();

    /** Readies the node for evaluation; nothing to do by default. */
    public void prepare(QueryContext ctx) throws Exception {
    }

    /** Readies the node before a result is taken; nothing to do by default. */
    public void preEvaluate(EvalContext ctx) throws Exception {
    }

    /** True when the value depends on a row of an outer query. */
    public boolean isCorrelated() {
        return false;
    }

    /** True when the value depends on a parameter only. */
    public boolean isParameterized() {
        return false;
    }

    /** The name of the node's value, or null. */
    public String getName() {
        return null;
    }

    /** The description of the node's value as a result column. */
    public ColumnInfo getFieldSpec(int ordinal, int index) {
        return createFieldSpec(ordinal, index);
    }

    /** A nullable, read-only column of unknown type, named as the node. */
    protected ColumnInfo createFieldSpec(int ordinal, int index) {
        return new ColumnInfo(ordinal, "", "", "", getName(), Types.OTHER, 0, 0, 0, 0, false, false, false, true, true,
                false, false, null, null, null);
    }
}
