package AltaVia;

import java.sql.Types;
import java.util.List;

/**
 * VARIANCE(x): the sample variance of the values that are not NULL, as a Double; NULL for fewer than two.
 */
public class VarianceAggregator extends Aggregator {

    public VarianceAggregator(AggregateExpression expression, ColumnInfo spec, QueryContext context) {
        super(expression, spec, context);
    }

    @Override
    protected Value result(List<Object> values, EvalContext ctx) throws Exception {
        List<Object> numbers = nonNull(values);
        int n = numbers.size();
        if (n < 2) {
            return new Value(null);
        }
        double mean = 0;
        for (Object v : numbers) {
            mean += toNumber(v).doubleValue() / n;
        }
        double squares = 0;
        for (Object v : numbers) {
            double d = toNumber(v).doubleValue() - mean;
            squares += d * d;
        }
        return new Value(fromVariance(squares / (n - 1)));
    }

    /** The result for the variance. */
    protected double fromVariance(double variance) {
        return variance;
    }

    @Override
    public int getColumnIndex() {
        return Types.DOUBLE;
    }
}
