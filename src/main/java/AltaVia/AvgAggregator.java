package AltaVia;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

/**
 * AVG(x): the mean of the values that are not NULL, as a Double; NULL when there is none.
 */
public class AvgAggregator extends Aggregator {

    public AvgAggregator(AggregateExpression expression, ColumnInfo spec, QueryContext context) {
        super(expression, spec, context);
    }

    @Override
    protected Value result(List<Object> values, EvalContext ctx) throws Exception {
        List<Object> numbers = nonNull(values);
        BigDecimal sum = BigDecimal.ZERO;
        for (Object v : numbers) {
            sum = sum.add(toNumber(v));
        }
        return new Value(numbers.isEmpty() ? null : sum.doubleValue() / numbers.size());
    }

    @Override
    public int getColumnIndex() {
        return Types.DOUBLE;
    }
}
