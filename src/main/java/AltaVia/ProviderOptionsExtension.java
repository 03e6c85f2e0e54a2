package AltaVia;

/**
 * The class the framework extends a provider's options with.
 */
public class ProviderOptionsExtension {
}
