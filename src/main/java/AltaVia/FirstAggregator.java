package AltaVia;

import java.util.List;

/**
 * FIRST(x): the value of the first row; NULL when there is no row.
 */
public class FirstAggregator extends Aggregator {

    public FirstAggregator(AggregateExpression expression, ColumnInfo spec, QueryContext context) {
        super(expression, spec, context);
    }

    @Override
    protected Value result(List<Object> values, EvalContext ctx) {
        return new Value(values.isEmpty() ? null : values.get(pick(values.size())));
    }

    /** The index of the value taken among so many. */
    protected int pick(int count) {
        return 0;
    }
}
