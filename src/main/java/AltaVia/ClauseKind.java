package AltaVia;

/**
 * A clause of a query: the one a filter builder leaves a part of to the engine, or that QueryOptions lists.
 */
public enum ClauseKind {
    Where
}
