package AltaVia;

/**
 * The operator of a comparison: =, &lt;, &gt;, &lt;=, &gt;=, IS, &lt;&gt;, LIKE and IN (its right side a ValueList),
 * with its SQL symbol.
 */
public enum ComparisonOperator {
    EQUAL("="), SMALLER("<"), BIGGER(">"), SMALLER_EQUAL("<="), BIGGER_EQUAL(">="), IS("IS"), NOT_EQUAL("<>"), LIKE("LIKE"), IN("IN");

    /** The operator as SQL writes it. */
    public final String symbol;

    ComparisonOperator(String symbol) {
        this.symbol = symbol;
    }
}
