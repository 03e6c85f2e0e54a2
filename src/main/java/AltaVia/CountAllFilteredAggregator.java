package AltaVia;

/**
 * COUNT(*) of the rows that pass the aggregate's filter.
 */
public class CountAllFilteredAggregator extends CountAllAggregator {

    public CountAllFilteredAggregator(AggregateExpression expression, QueryContext context) {
        super(expression, context);
    }

    @Override
    public boolean isFiltered() {
        return true;
    }
}
