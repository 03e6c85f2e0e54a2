package AltaVia;

/**
 * A small value of a statement that is copied whole.
 */
public interface ValueObject {

    Object clone();
}
