package AltaVia;

/**
 * What an OData service evaluates of a query, and the clauses of the query being planned.
 */
public class QueryOptions {
	/** Whether the service pages the results ($top/$skip, next links). */
	public boolean supportsPaging = true;
	private final java.util.Map<ClauseKind, java.util.List<Object>> clauses = new java.util.EnumMap<ClauseKind, java.util.List<Object>>(ClauseKind.class);

	/** The conditions of the query's clauses, such as the WHERE's (split on AND). */
	public java.util.Map<ClauseKind, java.util.List<Object>> getClauses() {
		return clauses;
	}

	/** The longest $filter a request may carry: an IN list fits when one of its OR-ed comparisons is shorter. */
	public int getMaxFilterLength() {
		return 2048;
	}
}
