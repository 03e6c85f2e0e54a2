package AltaVia;

/**
 * The defaults of a driver that changes none of the standard connection properties.
 */
public class StandardDriverDefaults implements DriverDefaults {
}
