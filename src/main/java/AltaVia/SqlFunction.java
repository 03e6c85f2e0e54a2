package AltaVia;

/**
 * A scalar SQL function of the in-memory evaluator.
 */
public interface SqlFunction {

    /** The function's value for the given argument values; null for NULL. */
    Object evaluate(EvalContext ctx, Object[] args) throws Exception;
}
