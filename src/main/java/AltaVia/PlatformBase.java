package AltaVia;

/**
 * Base of the platform implementations; it holds nothing of its own.
 */
public abstract class PlatformBase {
}
