package AltaVia;

/**
 * LAST(x): the value of the last row; NULL when there is no row.
 */
public class LastAggregator extends FirstAggregator {

    public LastAggregator(AggregateExpression expression, ColumnInfo spec, QueryContext context) {
        super(expression, spec, context);
    }

    @Override
    protected int pick(int count) {
        return count - 1;
    }
}
