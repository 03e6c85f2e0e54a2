package AltaVia;

import java.util.List;

/**
 * The aggregator of a function that is not an aggregate: it hands on the last value it is given through
 * evaluate, and reads no argument of its own from the rows.
 */
public class DefaultAggregator extends Aggregator {

    private Value last = new Value(null);

    public DefaultAggregator(AggregateExpression expression, ColumnInfo spec, QueryContext context) {
        super(expression, spec, context);
    }

    @Override
    public void accumulate(EvalContext ctx, int index, boolean accepted) {
    }

    @Override
    public Value evaluate(Value value) {
        if (value != null) {
            last = value;
        }
        return last;
    }

    @Override
    public Value finish(EvalContext ctx, int index) {
        return last;
    }

    @Override
    protected Value result(List<Object> values, EvalContext ctx) {
        return last;
    }
}
