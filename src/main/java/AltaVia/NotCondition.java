/*
 * Wraps one condition as its negation; a clone holds the same inner condition object, not a copy
 * of it.
 */
package AltaVia;

/**
 * The negation of a condition: <code>NOT (condition)</code>.
 */
public class NotCondition extends MappedExpression implements Condition {

    private final Condition condition;

    public NotCondition(Condition condition) {
        this.condition = condition;
    }

    public Condition getCondition() {
        return condition;
    }

    /**
     * Reports false even when the wrapped condition is constant, so a negation is never treated as
     * constant.
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    protected void copyTo(MappedExpression dstExpr) {
    }

    @Override
    public Object clone() {
        return new NotCondition(condition);
    }
}
