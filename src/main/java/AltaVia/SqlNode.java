package AltaVia;

/**
 * Root of the parsed SQL nodes that a query text is built from and that the dialects render.
 */
public abstract class SqlNode {
}
