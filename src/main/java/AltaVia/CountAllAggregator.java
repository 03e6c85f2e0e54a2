/*
 * Counts the rows as COUNT(*) and gives the count as a BIGINT.
 */
package AltaVia;

import java.sql.Types;
import java.util.List;

/**
 * COUNT(*): the number of rows.
 */
public class CountAllAggregator extends Aggregator {

    public CountAllAggregator(AggregateExpression expression, QueryContext context) {
        super(expression, null, context);
    }

    @Override
    protected Value result(List<Object> values, EvalContext ctx) {
        // Every entry is counted, NULLs included, unlike CountAggregator: three all-NULL rows
        // count 3.
        return new Value((long) values.size());
    }

    @Override
    public int getColumnIndex() {
        return Types.BIGINT;
    }
}
