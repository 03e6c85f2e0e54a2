package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * The plan of a query against a service: the conditions, ORDER BY items and filter capabilities the service
 * evaluates, whether it takes the OFFSET, and how far its rows answer the query (ResultStatus).
 */
public class QueryResult {
	private ResultStatus status;
	private final List<Object> filters = new ArrayList<Object>();
	private final List<OrderByItem> orderBy = new ArrayList<OrderByItem>();
	private final List<FilterCapability> capabilities = new ArrayList<FilterCapability>();
	private boolean offset;

	public QueryResult(ResultStatus status) {
		this.status = status;
	}

	public ResultStatus getStatus() {
		return status;
	}

	public void setStatus(ResultStatus status) {
		this.status = status;
	}

	/** The conditions of the WHERE the service evaluates. */
	public List<Object> getFilters() {
		return filters;
	}

	/** The ORDER BY items the service evaluates. */
	public List<OrderByItem> getOrderBy() {
		return orderBy;
	}

	/** How the service evaluates the conditions that have a capability of their own (see FilterCapability). */
	public List<FilterCapability> getCapabilities() {
		return capabilities;
	}

	/** Whether the service takes the OFFSET ($skip). */
	public boolean isOffsetPushed() {
		return offset;
	}

	void setOffsetPushed(boolean offset) {
		this.offset = offset;
	}
}
