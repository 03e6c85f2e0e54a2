package AltaVia;

/**
 * Tells the entity names that a provider keeps for itself.
 */
public interface EntityFilter {

    boolean isReservedName(String entityName);
}
