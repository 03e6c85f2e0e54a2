/*
 * Builds SELECT text from a table state, or passes a text query through unchanged. render resets
 * the tracking flag, then appends the columns, the FROM part and the WHERE expression. The FROM
 * part is a join's two tables with their ON comparison, or else the single table. Each table goes
 * through table(), which ORs its change-tracking property into the flag, so isTrackingEnabled
 * reflects only the latest render. The private render overload turns expressions into text
 * recursively by their type. A missing or derived table, or an expression of an unhandled type,
 * throws a SQL-category MetadataException.
 */
package AltaVia;

/**
 * Renders a query as SQL text: a SELECT state as <code>SELECT columns FROM table [JOIN table ON ...] [WHERE ...]</code>,
 * a text query as it is. Rendering notes whether a table it renders is change-tracked (metadata property
 * <code>other:supportschangetracking</code>).
 */
public class TableRenderer {

    private boolean trackingEnabled;

    public String render(QueryText query) throws MetadataException {
        trackingEnabled = false;
        AbstractTableState state = query.getTableState();
        if (state == null) {
            return query.getText();
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        // With no columns the list is "*"; otherwise the loop below separates columns with ", "
        // from the second one on.
        if (state.getColumns().isEmpty()) {
            sql.append('*');
        }
        for (int i = 0; i < state.getColumns().size(); i++) {
            Expression column = state.getColumns().get(i);
            sql.append(i > 0 ? ", " : "").append(render(column));
            if (column.hasAlias()) {
                sql.append(" AS ").append(column.getAlias());
            }
        }
        sql.append(" FROM ");
        if (state instanceof JoinNode) {
            JoinCondition on = ((JoinNode) state).getCondition();
            // The join type is read from the left table, so a left table carrying LEFT gives "t1
            // LEFT JOIN t2 ON t1.id = t2.id".
            sql.append(table(on.getLeftTable())).append(' ').append(on.getLeftTable().getJoinType()).append(" JOIN ")
                    .append(table(on.getRightTable())).append(" ON ").append(render(on.getLeftColumn())).append(' ')
                    .append(on.getOperator().symbol).append(' ').append(render(on.getRightColumn()));
        } else {
            sql.append(table(state.getTable()));
        }
        if (state.getWhere() != null) {
            sql.append(" WHERE ").append(render(state.getWhere()));
        }
        return sql.toString();
    }

    /** True when a table the last render named is change-tracked. */
    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    private String table(TableName table) throws MetadataException {
        if (table == null || table.isDerived()) {
            throw ExceptionFactory.create(ErrorCategory.SQL, "The query reads no table that can be rendered.");
        }
        // OR-ing means one tracked table in a join is enough to set the flag; a missing property
        // parses as false.
        trackingEnabled |= StringUtils.parseBoolean(table.getProperty("other:supportschangetracking"), false);
        return table.getFullName() + (table.hasAlias() ? " " + table.getAlias() : "");
    }

    private String render(MappedExpression e) throws MetadataException {
        if (e instanceof WildcardColumn) {
            return ((WildcardColumn) e).getQualifier() == null ? "*" : ((WildcardColumn) e).getQualifier() + ".*";
        }
        if (e instanceof ColumnReference) {
            ColumnReference c = (ColumnReference) e;
            return c.getQualifier() == null ? c.getName() : c.getQualifier() + "." + c.getName();
        }
        if (e instanceof ExpressionSource && !((ExpressionSource) e).isParameter()) {
            LiteralValue v = e.getLiteral();
            // Strings have single quotes doubled, so it's becomes 'it''s'; other values use
            // String.valueOf.
            return v.getValue() == null ? "NULL" : v.getValue() instanceof String ? "'" + ((String) v.getValue()).replace("'", "''") + "'"
                    : String.valueOf(v.getValue());
        }
        if (e instanceof Comparison) {
            Comparison c = (Comparison) e;
            return render(c.getLeft()) + " " + c.getOperator().symbol + " " + render(c.getRight());
        }
        if (e instanceof LogicalExpression) {
            LogicalExpression l = (LogicalExpression) e;
            // Each side is parenthesised to keep nested precedence, e.g. (a = 1) OR (b = 2).
            return "(" + render(l.getLeft()) + ") " + l.getOperator().name().toUpperCase() + " (" + render(l.getRight()) + ")";
        }
        throw ExceptionFactory.create(ErrorCategory.SQL, "The expression {0} cannot be rendered as SQL.", e.getName());
    }
}
