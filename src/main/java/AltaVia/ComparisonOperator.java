package AltaVia;

/**
 * The operator of a comparison: =, &lt;, &gt;, &lt;=, &gt;= and IS.
 */
public enum ComparisonOperator {
    EQUAL, SMALLER, BIGGER, SMALLER_EQUAL, BIGGER_EQUAL, IS
}
