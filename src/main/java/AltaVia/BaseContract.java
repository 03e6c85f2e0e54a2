package AltaVia;

/**
 * Marks the contracts of the driver's components (see LoggableContract).
 */
public interface BaseContract {
}
