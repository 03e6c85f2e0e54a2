/*
 * Pairs the amount expression of an INTERVAL with its unit; the unit is fixed by the syntax, so
 * whether the interval is constant depends on the amount alone.
 */
package AltaVia;

/**
 * <code>INTERVAL amount UNIT</code>, as the second argument of DATE_ADD or DATE_SUB.
 */
public class IntervalExpr extends MappedExpression {

    private final MappedExpression amount;
    private final Interval interval;

    public IntervalExpr(MappedExpression amount, Interval interval) {
        this.amount = amount;
        this.interval = interval;
    }

    public MappedExpression getAmount() {
        return amount;
    }

    public Interval getInterval() {
        return interval;
    }

    @Override
    public boolean isConstant() {
        return amount.isConstant();
    }

    @Override
    protected void copyTo(MappedExpression dstExpr) {
    }

    @Override
    public Object clone() {
        // The copy shares the same amount and interval objects rather than cloning them.
        return new IntervalExpr(amount, interval);
    }
}
