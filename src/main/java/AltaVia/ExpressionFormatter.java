package AltaVia;

import java.util.List;

/**
 * Writes expressions as SQL text: each by its name, followed by <code>AS alias</code> when it has one given.
 */
public final class ExpressionFormatter {

    private static final ExpressionFormatter INSTANCE = new ExpressionFormatter();

    public static ExpressionFormatter getInstance() {
        return INSTANCE;
    }

    /** The expressions written one after the other, separated by commas. */
    public String format(List<? extends Expression> expressions) {
        StringBuilder text = new StringBuilder();
        for (Expression e : expressions) {
            if (text.length() > 0)
                text.append(", ");
            text.append(e.getName());
            if (e.hasAlias())
                text.append(" AS ").append(e.getAlias());
        }
        return text.toString();
    }
}
