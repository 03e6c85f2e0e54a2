package AltaVia;

import java.util.Locale;

/**
 * Converts the evaluator's values: to text (folded to lower case by a converter that is not case-sensitive),
 * to int and to double.
 */
public class ValueConverter {

    private final boolean caseSensitive;

    /** A case-sensitive converter. */
    public ValueConverter() {
        this(true);
    }

    public ValueConverter(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /** The value as text, in lower case when the converter is not case-sensitive; null stays null. */
    public Object convert(Object value) {
        String text = asString(value, null);
        return text == null || caseSensitive ? text : text.toLowerCase(Locale.ROOT);
    }

    /** The value as text, or def when it is null. */
    public static String asString(Object value, String def) {
        return value == null ? def : String.valueOf(value);
    }

    /** The value as an int (a number is truncated), or def when it is null or not a number. */
    public static int asInt(Object value, int def) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        double d = toDouble(value, Double.NaN);
        return Double.isNaN(d) ? def : (int) d;
    }

    /** The value as a double, or def when it is null or not a number. */
    public static double toDouble(Object value, double def) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? def : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
