package AltaVia;

/**
 * A function call in a query (ExpressionFunction): its name, its arguments, the table alias that qualifies it and
 * its alias.
 */
public interface FunctionCall {

    String getName();

    /** The arguments; a raw list, as the rewriters that reorder them hold them as expressions of any kind. */
    @SuppressWarnings("rawtypes")
    ExpressionList getParams();

    String getQualifier();

    default boolean hasQualifier() {
        return getQualifier() != null;
    }

    String getAlias();
}
