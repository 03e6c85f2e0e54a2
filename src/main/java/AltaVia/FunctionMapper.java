package AltaVia;

/**
 * Maps a function call of the query (MySQL style) to the form the target dialect understands, such as
 * <code>DATE_ADD(d, INTERVAL 3 MONTH)</code> to <code>DATEADD('MONTH', 3, d)</code>.
 */
interface FunctionMapper {

    /** The expression that replaces the given one; call only when {@link #canMap} is true. */
    MappedExpression map(Expression expression) throws Exception;

    /** True when this mapper rewrites the given expression. */
    boolean canMap(Expression expression);
}
