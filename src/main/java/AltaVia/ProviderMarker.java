package AltaVia;

/**
 * Marks the operation classes a provider loads by name (FormatterLoader.loadOperation).
 */
public interface ProviderMarker
{
}
