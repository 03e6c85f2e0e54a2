package AltaVia;

/**
 * Kind of a literal value in a query.
 */
public enum LiteralType {
    NUMBER, STRING, BOOLEAN
}
