package AltaVia;

/**
 * Marks the provider interfaces of the package.
 */
public interface ProviderBase {
}
