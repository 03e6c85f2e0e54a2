package AltaVia;

/**
 * Chooses expressions: {@link #accept} gives 0 for an expression that is chosen.
 */
interface ExpressionFilter<T> {

    int accept(T o);
}
