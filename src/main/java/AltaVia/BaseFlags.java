package AltaVia;

/**
 * Marks the types that carry flags (see FlagFiller).
 */
public interface BaseFlags {
}
