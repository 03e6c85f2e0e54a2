package AltaVia;

/**
 * How the records of an entity collection (EntityBase) are kept.
 */
public enum EntityMode {
}
