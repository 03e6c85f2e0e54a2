package AltaVia;

/**
 * How serious a diagnostic of the query planner is.
 */
public enum Severity {
    INFO, WARNING, ERROR
}
