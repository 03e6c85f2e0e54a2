package AltaVia;

/**
 * How a table of a join is joined.
 */
public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
