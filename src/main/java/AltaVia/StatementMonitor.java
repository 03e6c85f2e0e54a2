package AltaVia;

/**
 * Watches the statement that a cursor reads the results of.
 */
public interface StatementMonitor {
}
