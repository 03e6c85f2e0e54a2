package AltaVia;

/**
 * The clause of a query that a filter builder leaves a part of to the engine.
 */
public enum ClauseKind {
    Where
}
