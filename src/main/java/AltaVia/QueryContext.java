package AltaVia;

/**
 * Context that the in-memory evaluator hands to the nodes it prepares (aggregates, filters, node sets): how they
 * compare and convert values.
 */
public class QueryContext {

    private final ValueComparer comparer = new ValueComparer();

    public ValueComparer getComparer() {
        return comparer;
    }

    /** A converter to text, case-sensitive or not. */
    public ValueConverter getConverter(boolean caseSensitive) {
        return new ValueConverter(caseSensitive);
    }
}
