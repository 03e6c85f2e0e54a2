package AltaVia;

/**
 * The window (OVER clause) that a function call is computed over.
 */
public interface FunctionFormatter {
}
