package AltaVia;

/**
 * Kind of statement a query runs.
 */
public enum QueryKind {
    UNKNOWN, CREATE, DROP, INSERT, UPDATE, DELETE, UPSERT
}
