package AltaVia;

/**
 * MAX(x): the largest value that is not NULL; NULL when there is none.
 */
public class MaxAggregator extends MinAggregator {

    public MaxAggregator(AggregateExpression expression, ColumnInfo spec, QueryContext context) {
        super(expression, spec, context);
    }

    @Override
    protected boolean isBetter(int comparison) {
        return comparison > 0;
    }
}
