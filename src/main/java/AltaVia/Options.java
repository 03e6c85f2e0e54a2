package AltaVia;

/**
 * The sort direction of an ORDER BY item.
 */
public enum Options {
    Asc, Desc
}
