package AltaVia;

/**
 * STDDEV(x): the sample standard deviation of the values that are not NULL; NULL for fewer than two.
 */
public class StdDevAggregator extends VarianceAggregator {

    public StdDevAggregator(AggregateExpression expression, ColumnInfo spec, QueryContext context) {
        super(expression, spec, context);
    }

    @Override
    protected double fromVariance(double variance) {
        return Math.sqrt(variance);
    }
}
