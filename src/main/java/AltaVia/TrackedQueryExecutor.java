/*
 * prepareQuery must run before executeQuery. It formats and renders the target table and stores
 * the renderer's tracking flag in a field. executeQuery then passes that field as the children
 * argument, ignoring the value its caller gave. The flag persists between calls until the next
 * successful prepare.
 */
package AltaVia;

/**
 * Passes a flag taken from the rendered target table on to query execution.
 */
class TrackedQueryExecutor extends QueryExecutor {

    public TrackedQueryExecutor(QueryText parent, PlanNode node) {
        super(parent, node);
    }

    private boolean trackingEnabled;

    @Override
    protected QueryResult executeQuery(ExecutionContext context, QueryText query, boolean children) throws Exception {
        // Until prepareQuery sets the field, this passes false.
        return super.executeQuery(context, query, trackingEnabled);
    }

    @Override
    protected AbstractTableState prepareQuery(QueryText query) throws Exception {
        AbstractTableState response = null;
        AbstractTableState targetNodeTable = query.getTableState();
        NodeList<Expression> columnReferences = targetNodeTable.getColumns();
        // With no columns, or a table that is neither a select nor a join, this returns null and
        // leaves the flag from any earlier call unchanged.
        if (columnReferences == null || columnReferences.size() == 0) {
            return response;
        }

        if (!(targetNodeTable instanceof SelectNode || targetNodeTable instanceof JoinNode)) {
            return response;
        }

        // The column expressions are formatted before the table is rendered.
        ExpressionFormatter.getInstance().format(targetNodeTable.getColumns());

        // Render the table to find out whether the flag is set
        TableRenderer tableRenderer = new TableRenderer();
        tableRenderer.render( new QueryText(targetNodeTable));
        trackingEnabled = tableRenderer.isTrackingEnabled();

        return targetNodeTable;
    }
}
