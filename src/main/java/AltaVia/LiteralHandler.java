package AltaVia;

/**
 * A date literal of a query, such as <code>L_LAST_N_DAYS(5)</code>: its name without the <code>L_</code> prefix
 * and, for the literals that take one, the number of units.
 */
public abstract class LiteralHandler {

    private final ParserContext context;
    private final String name;
    private int value;

    protected LiteralHandler(ParserContext context, String name) {
        this.context = context;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Sets the number of units (days, weeks, months, quarters or years) of the literal. */
    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
