/*
 * Replaces result-info pseudo table names with their actual names before the base rewriter runs,
 * and rebuilds column references so they point at the renamed table.
 */
package AltaVia;

class QueryRewriter extends BaseRewriter {

    private final Connection2 serviceContext;

    QueryRewriter(Connection2 connection) {
        this.serviceContext = connection;
    }

    @Override
    protected TableName rewriteTable(TableName name)
    throws Exception {
        return super.rewriteTable(rewriteResultInfo(name));
    }

    @Override
    protected Expression rewriteExpression(Expression expr)
    throws Exception {
        TableName name = expr.getTable();

        if ((expr instanceof ColumnReference) && name != null) {
            TableName rewritten = rewriteTable(name);
            // Compares identity: a new column is built only when rewriteTable returned a different
            // TableName object, and a wildcard stays a wildcard.
            if (rewritten != name) {
                if (expr instanceof WildcardColumn) {
                    return new WildcardColumn(rewritten);
                } else {
                    return new ColumnReference(rewritten, expr.getColumnName(), expr.getAlias(),
                                               expr.getDataType(), expr.getPosition());
                }
            }
        }

        return super.rewriteExpression(expr);
    }

    TableName rewriteResultInfo(TableName name) throws Exception {
        String tableName = name.getName();

        // Names that are not result-info names come back as the same object.
        if (ResultInfoNames.isResultInfoName(tableName)) {
            String actualName = JdbcTypes.toActualName(tableName);

            // open the session if it does not hold LastResultInfo yet
            if (StringUtils.isEqual("LastResultInfo", actualName)) {
                Session session = serviceContext.getSession();

                if (!session.containsTable("LastResultInfo")) {
                    session.open();
                }
            }

            TableName.Builder builder = TableName.builder(name).setName(actualName);

            // The actual name becomes the alias only when the original name had none, so an
            // explicit alias is kept.
            if (!name.hasAlias()) {
                builder.setAlias(actualName);
            }

            name = builder.build();
        }

        return name;
    }
}
