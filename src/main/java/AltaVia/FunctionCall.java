package AltaVia;

/**
 * A function call in a query (ExpressionFunction).
 */
public interface FunctionCall {
}
