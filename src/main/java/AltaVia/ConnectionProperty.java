package AltaVia;

/**
 * Connection properties read by name (see Connection2.getBooleanProperty).
 */
public enum ConnectionProperty {
    /** Forget the metadata read so far after a statement changes the schema. */
    ResetSchemaCacheOnDDL
}
