/*
 * Wraps the base query processor to refuse clauses that cannot be combined with change tracking
 * and to special-case pick list and definition metadata tables. prepareQuery records, per table,
 * whether change tracking is supported and whether the table is an AAD user table, and
 * initializeOptions reads that AAD user flag and the current table name to build CrmQueryOptions.
 * The overridden reject and filter hooks never throw; they record the first change tracking error
 * and return a decision. executeQuery then throws that error after the base run, holding a lock on
 * this instance so these shared fields are not mixed between concurrent calls.
 */
package AltaVia;

import java.util.List;

/// <summary>
/// Query processor that rejects clauses not supported with change tracking
/// and handles the pick list metadata tables.
/// </summary>

public class AadUserQueryHandler extends QueryProcessorBase {
	/**
	 * Compared against the table name in prepareQuery to set isAadUser.
	 */
	private static final String[] aadUserNames = { "aaduser", "aadusers" };
	private boolean changeTracking;
	private boolean isAadUser = false;
	/**
	 * Holds only the first error found by the hooks during one executeQuery call and is cleared at
	 * the start of each call.
	 */
	private MetadataException changeTrackingError = null;

	@Override
	public QueryResult executeQuery(SqlQuery sqlQuery) throws Exception {
		// The lock covers the whole run because changeTracking, isAadUser and changeTrackingError
		// are instance fields written during the query and read afterwards.
		synchronized(this) { 
			changeTrackingError = null;
			QueryResult t = super.executeQuery(sqlQuery);
			// A recorded error wins over the result: the result built by the base run is discarded
			// and the error is thrown instead.
			if (changeTrackingError != null)
				throw changeTrackingError;

			applyResultCompletion(t);
			return t;
		}	
	}

	/**
	 * Only a Complete status of a pick list query is changed, to Partial; any other status, or
	 * options that are not CrmQueryOptions, leaves the status as it is.
	 */
	private void applyResultCompletion(QueryResult t) {
		// a complete result of a pick list query is reported as partial
		if (queryOptions != null && t.getStatus() == ResultStatus.Complete) {
			if (!(queryOptions instanceof CrmQueryOptions)) {
				return;
			}
			if (!((CrmQueryOptions)queryOptions).isPicklistQuery()) {
				return;
			}
			setResultStatus(ResultStatus.Partial);
		}
	}

	@Override
	protected QueryResult prepareQuery(AbstractTableState ts) {
		try {
			// A failure while asking about change tracking is treated as unsupported, so the query
			// runs without the change tracking restrictions.
			changeTracking = CrmDialectExtension.isChangeTrackingSupported((Connection2) connection, ts.getEntitySetName());
		}
		catch (Exception e) {
			changeTracking = false;
		}
		String name = ts.getTable().getName();
		isAadUser = StringUtils.contains(aadUserNames, name, true);

		return super.prepareQuery(ts);
	}

	@Override
	protected boolean skipRelationshipDefinitions(SqlNode node) {
		// With change tracking the node is handed to addFilter and false is returned, before the
		// definition table check below.
		if (changeTracking) {
			addFilter(node);
			return false;
		}
		if (StringUtils.equalsIgnoreCase(currentTable.getName(),"RelationshipDefinitions") || StringUtils.equalsIgnoreCase(currentTable.getName(),"EntityDefinitions")) {
			// RelationshipDefinitions and EntityDefinitions queries report status None instead of
			// deferring to the base class.
			setResultStatus(ResultStatus.None);
			return false;
		}

		return super.skipRelationshipDefinitions(node);			
	}

	@Override
	protected boolean rejectCountWithTracking(SqlNode node) {
		if (changeTracking) {
			// Records the error but returns true either way, so processing continues and the error
			// is thrown only after the base run.
			if (changeTrackingError == null)
				changeTrackingError = ExceptionFactory.create(393220, "[{0}] capability is not supported with the change tracking feature.", "OFFSET");

			return true;
		}
		
		return false;
	}

	@Override
	protected boolean rejectOrderBy(OrderByItem orderBy, QueryTable tableState) {
		if (changeTracking) {
			if (changeTrackingError == null)
				changeTrackingError = ExceptionFactory.create(393220, "[{0}] capability is not supported with the change tracking feature.", "ORDER BY");

			return true;
		}
		
		return false;
	}

	@Override
	protected boolean allowCountFilter(Expression enode, QueryTable table) {
		boolean allowed = super.allowCountFilter(enode, table);

		// A COUNT function is refused even when the base class allows it; any other expression
		// keeps the base decision.
		if (enode instanceof ExpressionFunction) {
			if (StringUtils.equalsIgnoreCase(enode.getName(), "COUNT")) {
				allowed = false;
			}
		}
		
		return allowed;
	}

	@Override
	protected boolean checkFilter(SqlNode node, QueryTable table) {
		if (changeTracking) {
			// Only a condition recognised as a delta token query is accepted; any other filter
			// records an error, yet true is still returned.
			if (!CrmDialectExtension.isDeltaTokenQuery((Connection2) connection, (Condition) node, currentTable.getName())) {
				if (changeTrackingError == null)
					changeTrackingError = ExceptionFactory.create(393220, "The filters are not supported when change tracking is enabled.");
			}

			return true;
		}
		else if (StringUtils.equalsIgnoreCase(currentTable.getName(),"GlobalOptionSetDefinitions")) {
			return false;
		}

		return super.checkFilter(node, table);
	}

	@Override
	protected boolean hasWhereFilter(ColumnCondition condition) {
		// Returns false as soon as one WHERE clause matches the condition, and true when none
		// match or no WHERE clauses exist.
		if ((queryOptions.getClauses() != null) && (queryOptions.getClauses().containsKey(ClauseKind.Where))) {
			for (Object clause : (List<Object>)queryOptions.getClauses().get(ClauseKind.Where))  {
				if (matchesCondition(clause, condition)) 
					return false;
			}
		}
		
		return true;
	}

	@Override
	protected Object getTableNameValue(ColumnCondition condition, TableInfo drivingTable, String columnName) throws MetadataException {
		// pick list metadata tables are filtered by table name
		String drivingTableName = drivingTable.getTableName();
		// On a pick list table a filter on the TableName column gets the Ultimate capability with
		// 1 and skips the length checks below.
		if (StringUtils.contains(getPickListEntityNames(), drivingTableName, true) && StringUtils.equalsIgnoreCase(columnName,"TableName")) {
			return new FilterCapability(FilterCapability.Kind.Ultimate,1);
		}

		if (queryOptions.getMaxFilterLength()>0 && sourceTables != null) {
			// An evaluative IN filter is only considered when a maximum filter length is set,
			// there is exactly one source table and hasWhereFilter returns true.
			if ((sourceTables.size()== 1) && !hasWhereFilter(condition)) {
				return getEvaluativeInFilter(condition);
			}
		}
		
		return null;
	}

	private Object getEvaluativeInFilter(ColumnCondition condition) {
		try {
			// Any exception while reading the column property returns null, so the condition gets
			// no capability.
			if (!StringUtils.toBoolean(metadataProvider.getColumn(condition.getColumnName()).getProperty("other:supportsfilter"), true))
				return null;
		}
		catch (Exception e) {
			return null;
		}
		
		// Needs more than one value in the list; a single value or a non-list operand falls to the
		// join check.
		if ((condition.getOperand() instanceof ValueList) && ((ValueList)condition.getOperand()).getValues().length>1) {
			int maxEntryLength = 0;
			// Estimated cost of one entry is 6 plus the column name length plus the longest
			// literal; for column Name (4) and a longest literal of 5 characters that is 15, so a
			// maximum of 20 passes and 3 values yield 3/2 = 1 in integer division.
			int foundEntryLength = 6 + condition.getColumnName().length();
			for (SqlNode value : ((ValueList)condition.getOperand()).getValues()) {
				// Non-literal values are left out of the longest-entry measurement.
				if (!value.isLiteral())
					continue;

				String v = value.getValue().asString("");
				if (v.length()>maxEntryLength)
					maxEntryLength = v.length();
			}

			if (queryOptions.getMaxFilterLength() > (foundEntryLength + maxEntryLength)) {
				return new FilterCapability(FilterCapability.Kind.EvaluativeIn, ((ValueList)condition.getOperand()).getValues().length/2);
			}
		}
		else if (condition instanceof JoinCondition) {
			// A join condition gets the capability without a value count.
			return new FilterCapability(FilterCapability.Kind.EvaluativeIn);
		}
		
		return null;
	}

	/// <summary>
	/// Initialize the options
	/// </summary>
	@Override
	protected void initializeOptions() throws MetadataException {
		// Fresh options are built on each call, so flags from an earlier table do not carry over.
		queryOptions = new CrmQueryOptions();
		if (StringUtils.contains(getPickListEntityNames(), currentTable.getName(), true)) 
			((CrmQueryOptions)queryOptions).setPicklistQuery(true);

		// Reads the flag set by prepareQuery; AAD user tables are marked as not supporting paging.
		if (isAadUser)
			((CrmQueryOptions)queryOptions).setPagingSupported(false);

		// Flags are set before the base initialisation runs.
		super.initializeOptions();
	}

	/**
	 * Returns a new array on each call; the names are matched against table names in
	 * getTableNameValue and initializeOptions.
	 */
	protected String[] getPickListEntityNames() {
		return new String[]{"PickListAttributeMetadata", "PickListOptions", "MultiSelectPickListAttributeMetaData",
			"MultiSelectPickListOptions", "StateAttributeMetadata", "StateAttributeOptions", "StatusAttributeMetadata", "StatusAttributeOptions"};
	}
}
