package AltaVia;

/**
 * What a statement is parsed within: the parent statement, if any.
 */
public interface SqlContext {
}
