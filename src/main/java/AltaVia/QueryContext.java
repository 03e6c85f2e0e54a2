package AltaVia;

/**
 * Context that the in-memory evaluator hands to the nodes it prepares (aggregates, filters, node sets).
 */
public class QueryContext {
}
