package AltaVia;

/**
 * What an OData service evaluates of a query.
 */
public class QueryOptions {
	/** Whether the service pages the results ($top/$skip, next links). */
	public boolean supportsPaging = true;
}
