package AltaVia;

/**
 * Marks an object that holds resources, such as a connection, for the parts it serves.
 */
public interface ResourceOwner {
}
