package AltaVia;

/**
 * A condition of a WHERE clause, such as a Comparison.
 */
public interface Condition {
}
