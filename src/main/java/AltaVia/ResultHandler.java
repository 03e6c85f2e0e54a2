package AltaVia;

/**
 * Hands an EntityConverter the rows it converts one at a time (see Reader).
 */
public interface ResultHandler {
}
