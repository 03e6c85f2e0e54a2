package AltaVia;

/**
 * Rewrites a SELECT before it is pushed down: its table, the expressions of its select list and the conditions of
 * its WHERE clause, one node at a time. Subclasses override the step they change.
 */
abstract class BaseRewriter {

    /** Rewrites the SELECT of the query in place; other statements are left as they are. */
    public void rewrite(QueryText query) throws Exception {
        AbstractTableState select = query.getTableState();
        if (select != null) {
            rewrite((SqlNode) select);
        }
    }

    /**
     * Rewrites a node and what it holds: a SELECT in place (its table first, then, with that table as the current
     * one, its columns and WHERE), a condition into a new node when one of its parts changed.
     */
    protected SqlNode rewrite(SqlNode node) throws Exception {
        if (node instanceof AbstractTableState) {
            AbstractTableState select = (AbstractTableState) node;
            if (select.getTable() != null) {
                select.setTable(rewriteTable(select.getTable()));
            }
            TableName outer = ScopeHelper.getCurrentTable();
            ScopeHelper.setCurrentTable(select.getTable());
            try {
                NodeList<Expression> columns = select.getColumns();
                for (int i = 0; i < columns.size(); i++) {
                    columns.set(i, (Expression) rewrite(columns.get(i)));
                }
                if (select.getWhere() != null) {
                    select.setWhere((MappedExpression) rewrite(select.getWhere()));
                }
            } finally {
                ScopeHelper.setCurrentTable(outer);
            }
            return select;
        }
        if (node instanceof Condition) {
            Condition rewritten = rewriteCondition((Condition) node);
            if (rewritten != node) {
                return (SqlNode) rewritten;
            }
        }
        if (node instanceof LogicalExpression) {
            LogicalExpression l = (LogicalExpression) node;
            MappedExpression left = (MappedExpression) rewrite(l.getLeft());
            MappedExpression right = (MappedExpression) rewrite(l.getRight());
            return left == l.getLeft() && right == l.getRight() ? l : new LogicalExpression(left, l.getOperator(), right);
        }
        if (node instanceof Comparison) {
            Comparison c = (Comparison) node;
            MappedExpression left = (MappedExpression) rewrite(c.getLeft());
            MappedExpression right = (MappedExpression) rewrite(c.getRight());
            return left == c.getLeft() && right == c.getRight() ? c : new Comparison(left, c.getOperator(), right);
        }
        if (node instanceof FunctionCall) {
            node = rewriteFunction((MappedExpression) node);
        }
        if (node instanceof Expression) {
            return rewriteExpression((Expression) node);
        }
        return node;
    }

    /** The table to read instead of the given one; the same table by default. */
    protected TableName rewriteTable(TableName name) throws Exception {
        return name;
    }

    /** The function call (or the expression) to use instead of the given function call; the same one by default. */
    protected MappedExpression rewriteFunction(MappedExpression function) throws Exception {
        return function;
    }

    /** The condition to use instead of the given one, before its parts are rewritten; the same one by default. */
    protected Condition rewriteCondition(Condition condition) throws Exception {
        return condition;
    }

    /** The expression to use instead of the given one; the same expression by default. */
    protected Expression rewriteExpression(Expression expr) throws Exception {
        return expr;
    }
}
