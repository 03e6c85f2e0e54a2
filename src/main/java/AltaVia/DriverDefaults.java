package AltaVia;

/**
 * The defaults a driver gives its connection properties.
 */
public interface DriverDefaults {
}
