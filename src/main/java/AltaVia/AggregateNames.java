package AltaVia;

/**
 * The names of the aggregate functions of the in-memory evaluator.
 */
public final class AggregateNames {

    /** COUNT(*): every row. */
    public static final String COUNT_ALL = "COUNT_ALL";
    /** COUNT(*) of the rows that pass the aggregate's filter. */
    public static final String COUNT_ALL_FILTERED = "COUNT_ALL_FILTERED";
    public static final String COUNT = "COUNT";
    public static final String AVG = "AVG";
    public static final String MIN = "MIN";
    public static final String SUM = "SUM";
    public static final String MAX = "MAX";
    public static final String VARIANCE = "VARIANCE";
    public static final String STDDEV = "STDDEV";
    public static final String CONCAT = "CONCAT";
    public static final String FIRST = "FIRST";
    public static final String LAST = "LAST";

    private AggregateNames() {
    }

    /** The aggregate's name for the function call: COUNT_ALL for <code>COUNT(*)</code>, else the function's name. */
    public static String of(ExpressionFunction function) {
        ExpressionList<MappedExpression> params = function.getParams();
        boolean star = params != null && params.size() == 1 && params.get(0) instanceof ColumnReference
                && "*".equals(((ColumnReference) params.get(0)).getColumnName());
        return star && COUNT.equalsIgnoreCase(function.getName()) ? COUNT_ALL : function.getName();
    }
}
