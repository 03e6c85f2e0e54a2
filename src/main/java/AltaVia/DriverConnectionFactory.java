package AltaVia;

/**
 * Opens the driver connections a data provider works with.
 */
public interface DriverConnectionFactory {

    Connection2 create();
}
