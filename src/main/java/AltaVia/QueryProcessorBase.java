package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans a SELECT against an OData service: which of its parts the service evaluates (each condition of the WHERE,
 * split on AND; the ORDER BY items; the OFFSET; the select list) and how far the service's rows answer the query
 * (see ResultStatus; a part the service does not take makes the result Partial). The provider's handler refines
 * the rules through the hooks; by default the service evaluates a condition that compares a column it can filter
 * on with a value, and an ORDER BY item of a column it can order by.
 */
public abstract class QueryProcessorBase {
	protected ConnectionSettings connection;
	protected QueryOptions queryOptions;
	/** The table the query reads. */
	protected TableName currentTable;
	/** The tables the query reads from. */
	protected List<TableName> sourceTables;
	/** The metadata of the table read; null when the connection's table listing does not have it. */
	protected EntityMetadata metadataProvider;
	private QueryResult result;
	private AbstractTableState select;

	public void setConnection(ConnectionSettings connection) {
		this.connection = connection;
	}

	public QueryResult executeQuery(SqlQuery query) throws Exception {
		result = prepareQuery(query.getSelect());
		initializeOptions();
		QueryTable table = new QueryTable(currentTable);
		for (Object condition : queryOptions.getClauses().get(ClauseKind.Where)) {
			SqlNode node = (SqlNode) condition;
			if (skipRelationshipDefinitions(node) || !checkFilter(node, table))
				leaveToDriver();
			else
				addFilter(node);
		}
		for (OrderByItem item : query.getOrderBy()) {
			if (rejectOrderBy(item, table))
				leaveToDriver();
			else
				result.getOrderBy().add(item);
		}
		if (select.getOffset() != null) {
			result.setOffsetPushed(!rejectCountWithTracking(select.getOffset()));
			if (!result.isOffsetPushed())
				leaveToDriver();
		}
		for (Expression column : select.getColumns()) {
			if (!allowCountFilter(column, table))
				leaveToDriver();
		}
		return result;
	}

	/** Takes the query's table and its metadata; the result starts Complete. */
	protected QueryResult prepareQuery(AbstractTableState ts) {
		select = ts;
		currentTable = ts.getTable();
		sourceTables = new ArrayList<TableName>();
		sourceTables.add(currentTable);
		try {
			Connection2 settings = (Connection2) connection;
			metadataProvider = Checks.findTable(settings, settings.getCatalog(), settings.getSchema(), currentTable.getName(), true, false);
		} catch (MetadataException e) {
			metadataProvider = null;
		}
		return new QueryResult(null, -1, false);
	}

	/** Sets the query options up (QueryOptions when none is set) and lists the WHERE's conditions. */
	protected void initializeOptions() throws MetadataException {
		if (queryOptions == null)
			queryOptions = new QueryOptions();
		List<Object> where = new ArrayList<Object>();
		split(select.getWhere(), where);
		queryOptions.getClauses().put(ClauseKind.Where, where);
	}

	private static void split(MappedExpression condition, List<Object> conditions) {
		if (condition instanceof LogicalExpression && ((LogicalExpression) condition).getOperator() == LogicalOperator.And) {
			split(((LogicalExpression) condition).getLeft(), conditions);
			split(((LogicalExpression) condition).getRight(), conditions);
		} else if (condition != null) {
			conditions.add(condition);
		}
	}

	private void leaveToDriver() {
		if (result.getStatus() == ResultStatus.Complete)
			result.setStatus(ResultStatus.Partial);
	}

	protected void setResultStatus(ResultStatus status) {
		result.setStatus(status);
	}

	/** Hands the condition to the service. */
	protected void addFilter(Object node) {
		if (!result.getFilters().contains(node))
			result.getFilters().add(node);
	}

	/** True when the object is the condition: the same node, or a condition on the same column and operand. */
	protected boolean matchesCondition(Object obj, ColumnCondition condition) {
		return obj == condition || obj instanceof ColumnCondition && condition.getColumnName() != null
				&& StringUtils.equalsIgnoreCase(((ColumnCondition) obj).getColumnName(), condition.getColumnName())
				&& ((ColumnCondition) obj).getOperand() == condition.getOperand();
	}

	/** True when the driver evaluates the condition without asking the service: by default, a constant one. */
	protected boolean skipRelationshipDefinitions(SqlNode node) {
		return node instanceof MappedExpression && ((MappedExpression) node).isConstant();
	}

	/**
	 * True when the service evaluates the condition: a column condition whose capability getTableNameValue gives,
	 * else one that compares (not IN) a column that supports filtering with a value.
	 */
	protected boolean checkFilter(SqlNode node, QueryTable table) {
		if (!(node instanceof ColumnCondition) || ((ColumnCondition) node).getColumnName() == null)
			return false;
		ColumnCondition condition = (ColumnCondition) node;
		try {
			Object capability = getTableNameValue(condition, table, condition.getColumnName());
			if (capability instanceof FilterCapability) {
				result.getCapabilities().add((FilterCapability) capability);
				return true;
			}
			return !(condition.getOperand() instanceof ValueList) && condition.getOperand().isLiteral()
					&& supports(condition.getColumnName(), "other:supportsfilter");
		} catch (MetadataException e) {
			return false;
		}
	}

	/** True when the table's column has the flag (true when not set); false for a column that is not known. */
	private boolean supports(String column, String flag) throws MetadataException {
		return metadataProvider != null && StringUtils.toBoolean(metadataProvider.getColumn(column).getProperty(flag), true);
	}

	/** True when the driver orders by the item itself: by default, an item that is not a column that supports ordering. */
	protected boolean rejectOrderBy(OrderByItem orderBy, QueryTable tableState) {
		try {
			return !(orderBy.getExpression() instanceof ColumnReference) || !supports(orderBy.getExpression().getColumnName(), "other:supportsorderby");
		} catch (MetadataException e) {
			return true;
		}
	}

	/** True when the driver applies the OFFSET itself; the service takes it by default. */
	protected boolean rejectCountWithTracking(SqlNode node) {
		return false;
	}

	/** True when the service computes the select list's expression: by default, a column or a function. */
	protected boolean allowCountFilter(Expression enode, QueryTable table) {
		return enode instanceof ColumnReference || enode instanceof ExpressionFunction;
	}

	/** False when the condition is one of the WHERE's. */
	protected abstract boolean hasWhereFilter(ColumnCondition condition);

	/** The capability the service has for the column condition on the table, or null for the default rules. */
	protected abstract Object getTableNameValue(ColumnCondition condition, TableInfo drivingTable, String columnName) throws MetadataException;
}
