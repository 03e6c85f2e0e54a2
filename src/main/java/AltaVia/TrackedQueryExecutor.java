package AltaVia;

/**
 * Passes a flag taken from the rendered target table on to query execution.
 */
class TrackedQueryExecutor extends QueryExecutor {

    public TrackedQueryExecutor(QueryNode parent, PlanNode node) {
        super(parent, node);
    }

    private boolean trackingEnabled;

    @Override
    protected QueryResult executeQuery(ExecutionContext context, QueryNode query, boolean children) throws Exception {
        return super.executeQuery(context, query, trackingEnabled);
    }

    @Override
    protected AbstractTableState prepareQuery(QueryNode query) throws Exception {
        AbstractTableState response = null;
        AbstractTableState targetNodeTable = query.getTarget().getNode().getTableState();
        ColumnReferences columnReferences = targetNodeTable.getColumnReferences();
        if (columnReferences == null || columnReferences.size() == 0) {
            return response;
        }

        if (!(targetNodeTable instanceof SelectTableState || targetNodeTable instanceof JoinTableState)) {
            return response;
        }

        new SummaryBuilder().build(targetNodeTable.getColumnReferences());

        // Render the table to find out whether the flag is set
        TableRenderer tableRenderer = new TableRenderer();
        tableRenderer.render( new QueryText(targetNodeTable));
        trackingEnabled = tableRenderer.isTrackingEnabled();

        return targetNodeTable;
    }
}
