/*
 * Counts, as COUNT(x), the values that are not NULL and gives the count as a BIGINT.
 */
package AltaVia;

import java.sql.Types;
import java.util.List;

/**
 * COUNT(x): the number of values that are not NULL.
 */
public class CountAggregator extends Aggregator {

    public CountAggregator(AggregateExpression expression, ColumnInfo spec, QueryContext context) {
        super(expression, spec, context);
    }

    @Override
    protected Value result(List<Object> values, EvalContext ctx) {
        // The cast to long matches the BIGINT that getColumnIndex reports; no non-null values give
        // 0.
        return new Value((long) nonNull(values).size());
    }

    @Override
    public int getColumnIndex() {
        return Types.BIGINT;
    }
}
