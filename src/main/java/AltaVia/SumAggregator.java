package AltaVia;

import java.math.BigDecimal;
import java.util.List;

/**
 * SUM(x): a Long over whole numbers, a Double when a value is a Double or Float, else a BigDecimal; NULL when
 * there is no value.
 */
public class SumAggregator extends Aggregator {

    public SumAggregator(AggregateExpression expression, ColumnInfo spec, QueryContext context) {
        super(expression, spec, context);
    }

    @Override
    protected Value result(List<Object> values, EvalContext ctx) throws Exception {
        List<Object> numbers = nonNull(values);
        if (numbers.isEmpty()) {
            return new Value(null);
        }
        BigDecimal sum = BigDecimal.ZERO;
        boolean whole = true;
        boolean floating = false;
        for (Object v : numbers) {
            sum = sum.add(toNumber(v));
            whole &= v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
            floating |= v instanceof Double || v instanceof Float;
        }
        return new Value(whole ? (Object) sum.longValue() : floating ? (Object) sum.doubleValue() : sum);
    }
}
