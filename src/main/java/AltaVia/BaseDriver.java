package AltaVia;

/**
 * The base of the package's driver classes, which the host loads by name.
 */
public abstract class BaseDriver {
}
