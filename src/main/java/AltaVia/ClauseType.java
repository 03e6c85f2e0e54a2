package AltaVia;

/**
 * The clauses of a query that QueryOptions lists.
 */
public enum ClauseType {
	Where
}
