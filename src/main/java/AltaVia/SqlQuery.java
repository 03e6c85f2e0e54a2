package AltaVia;

import java.util.List;

/**
 * A SELECT handed to a planner (QueryProcessorBase), with its ORDER BY.
 */
public class SqlQuery {
	private final AbstractTableState select;
	private final List<OrderByItem> orderBy;

	public SqlQuery(AbstractTableState select, List<OrderByItem> orderBy) {
		this.select = select;
		this.orderBy = orderBy;
	}

	public AbstractTableState getSelect() {
		return select;
	}

	public List<OrderByItem> getOrderBy() {
		return orderBy;
	}
}
