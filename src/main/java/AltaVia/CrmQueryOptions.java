package AltaVia;

/**
 * What the Dynamics 365 Web API evaluates of a query; pick-list queries read tables the driver builds.
 */
public class CrmQueryOptions extends QueryOptions {
	private boolean picklistQuery;

	public boolean isPicklistQuery() {
		return picklistQuery;
	}

	public void setPicklistQuery(boolean picklistQuery) {
		this.picklistQuery = picklistQuery;
	}

	public void setPagingSupported(boolean supported) {
		supportsPaging = supported;
	}
}
