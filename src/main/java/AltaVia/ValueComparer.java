package AltaVia;

import java.math.BigDecimal;

/**
 * Compares the evaluator's values: numbers by value whatever their class (and text that reads as a number
 * against a number), other values of one comparable class by their order, anything else by its text.
 */
public class ValueComparer {

    /**
     * The truth of <code>a op b</code>: Boolean.TRUE or FALSE, or null when a or b is NULL (IS compares NULLs too:
     * <code>NULL IS NULL</code> holds).
     */
    public Object compare(Object a, Object b, ComparisonOperator op) {
        if (op == ComparisonOperator.IS) {
            return a == null || b == null ? a == b : compare(a, b) == 0;
        }
        if (a == null || b == null) {
            return null;
        }
        int c = compare(a, b);
        switch (op) {
        case EQUAL:
            return c == 0;
        case SMALLER:
            return c < 0;
        case BIGGER:
            return c > 0;
        case SMALLER_EQUAL:
            return c <= 0;
        default:
            return c >= 0;
        }
    }

    /** Negative, zero or positive as a sorts before, with or after b; NULL sorts first. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = toNumber(a), y = toNumber(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal toNumber(Object v) {
        try {
            return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
