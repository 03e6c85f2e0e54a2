package AltaVia;

/**
 * The class the framework asks for the key columns of an UPDATE or DELETE.
 */
public class QueryKeyColumnProvider {
}
