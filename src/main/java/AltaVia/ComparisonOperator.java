package AltaVia;

/**
 * The operator of a comparison: =, &lt;, &gt;, &lt;=, &gt;=, IS and IN (its right side a ValueList).
 */
public enum ComparisonOperator {
    EQUAL, SMALLER, BIGGER, SMALLER_EQUAL, BIGGER_EQUAL, IS, IN
}
