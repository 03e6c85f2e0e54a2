package AltaVia;

import java.util.List;

/**
 * MIN(x): the smallest value that is not NULL; NULL when there is none.
 */
public class MinAggregator extends Aggregator {

    public MinAggregator(AggregateExpression expression, ColumnInfo spec, QueryContext context) {
        super(expression, spec, context);
    }

    @Override
    protected Value result(List<Object> values, EvalContext ctx) {
        Object best = null;
        for (Object v : nonNull(values)) {
            if (best == null || isBetter(context.getComparer().compare(v, best))) {
                best = v;
            }
        }
        return new Value(best);
    }

    /** True when a value that compares so with the best so far replaces it. */
    protected boolean isBetter(int comparison) {
        return comparison < 0;
    }
}
