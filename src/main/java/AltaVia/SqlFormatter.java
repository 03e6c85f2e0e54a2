/*
 * Turns parsed nodes into SQL text through format, which branches on the node's type, while
 * expression recurses over the expression tree and leaves quoting of tables and names to the
 * FormatterContext. The rewriter, taken from the context in create or set later, acts at three
 * points: rewriteCondition on a whole SELECT before its clauses are built, rewriteExpression on
 * each select-list column, and rewriteFunction wherever expression is called with rewrite true.
 * The context's driver picks between LIMIT, TOP and an OFFSET ending in ROWS.
 */
package AltaVia;

/**
 * Writes a parsed statement as SQL text: a SELECT (its select list, table, WHERE, ORDER BY, and its LIMIT/OFFSET,
 * TOP or paging clause), an INSERT, UPDATE or DELETE, or a table rename, with the dialect's rewrites applied. Other
 * statements are refused.
 */
public class SqlFormatter {
    private final FormatterContext context;
    /**
     * May be null; each use checks for it, and then expressions are written as they stand.
     */
    private SqlTransformer dialect;

    private SqlFormatter(FormatterContext context) {
        this.context = context;
    }

    /** A formatter for the context, with the context's rewriter. */
    public static SqlFormatter create(FormatterContext context) {
        SqlFormatter formatter = new SqlFormatter(context);
        formatter.dialect = context.getDialect();
        return formatter;
    }

    public void setDialect(SqlTransformer dialect) {
        this.dialect = dialect;
    }

    /** The SQL text of a statement, or of an expression; empty for none. */
    public String translate(SqlNode node) throws Exception {
        if (node == null) {
            return "";
        }
        // Expressions are written with function rewriting on; statements go through format.
        return node instanceof MappedExpression ? expression((MappedExpression) node, true) : format(node);
    }

    /** The select list: each column as the dialect writes it, with its alias. */
    public String translateColumns(NodeList<Expression> columns) throws Exception {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            Expression column = columns.get(i);
            // Columns get rewriteExpression and are then written with rewrite false, so
            // rewriteFunction is not applied to them here.
            MappedExpression written = dialect == null ? column : dialect.rewriteExpression(column);
            sql.append(i > 0 ? ", " : "").append(expression(written, false));
            // The alias comes from the column before rewriting and is quoted by the context.
            if (column.hasAlias() && column.getAlias() != null) {
                sql.append(" AS ").append(context.quoteIdentifier(column.getAlias()));
            }
        }
        return sql.toString();
    }

    public String format(SqlNode node) throws Exception {
        if (node instanceof InsertStatement) {
            InsertStatement insert = (InsertStatement) node;
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(context.quoteTable(insert.getTable()));
            if (!insert.getColumns().isEmpty()) {
                sql.append(" (").append(list(insert.getColumns())).append(")");
            }
            // A source query gives INSERT INTO t (a) SELECT ...; without one the values are
            // listed, as INSERT INTO t (a) VALUES (1).
            return sql.append(insert.getSourceQuery() != null ? " " + format(insert.getSourceQuery()) : " VALUES (" + list(insert.getValues()) + ")").toString();
        }
        if (node instanceof UpdateStatement) {
            UpdateStatement update = (UpdateStatement) node;
            StringBuilder sql = new StringBuilder("UPDATE ").append(context.quoteTable(update.getTable())).append(" SET ");
            for (int i = 0; i < update.getColumns().size(); i++) {
                ColumnAssignment a = update.getColumns().get(i);
                sql.append(i > 0 ? ", " : "").append(context.quoteIdentifier(a.getName())).append(" = ").append(expression(a.getNode(), true));
            }
            return sql.append(where(update)).toString();
        }
        if (node instanceof DeleteStatement) {
            return "DELETE FROM " + context.quoteTable(((DeleteStatement) node).getTable()) + where((DeleteStatement) node);
        }
        if (node instanceof RenameTableNode) {
            RenameTableNode rename = (RenameTableNode) node;
            // Only the target's name is written, quoted as an identifier, not as a table.
            return "ALTER TABLE " + context.quoteTable(rename.getSource()) + " RENAME TO " + context.quoteIdentifier(rename.getTarget().getName());
        }
        // Any other node, null included, is refused, and the message holds its class name or the
        // word null.
        if (!(node instanceof AbstractTableState)) {
            throw new UnsupportedFeatureException(Messages.format("The statement {0} cannot be written as SQL.", node == null ? "null" : node.getClass().getSimpleName()));
        }
        AbstractTableState select = (AbstractTableState) node;
        if (dialect != null) {
            // Called on the node itself before any clause is read, so every clause below sees what
            // it leaves there.
            dialect.rewriteCondition(select);
        }
        DriverProvider driver = context.getDriver();
        // TOP only when there is a limit and a driver that has TOP but not LIMIT; a limit of 10
        // then gives SELECT TOP 10 a FROM t. Otherwise the limit goes to the LIMIT clause below.
        boolean top = select.getLimit() != null && driver != null && !driver.supportsLimit() && driver.supportsTop();
        StringBuilder sql = new StringBuilder("SELECT ");
        if (top) {
            sql.append("TOP ").append(expression(select.getLimit(), true)).append(' ');
        }
        sql.append(translateColumns(select.getColumns()));
        // No table means no FROM, as in SELECT 1.
        if (select.getTable() != null) {
            sql.append(" FROM ").append(context.quoteTable(select.getTable()));
        }
        sql.append(where(select));
        for (int i = 0; i < select.getRecords().size(); i++) {
            ValueDescriptor item = select.getRecords().get(i);
            // The first item brings the ORDER BY keyword, later ones a comma; only Options.Desc
            // adds DESC, every other option writes nothing.
            sql.append(i > 0 ? ", " : " ORDER BY ").append(expression(item.getSource(), true)).append(item.getOptions() == Options.Desc ? " DESC" : "");
        }
        TableContext paging = select.getPaging();
        // A paging clause wins over the statement's own limit and offset, which are then not
        // written: offset 20 and limit 10 give OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY.
        if (paging != null) {
            sql.append(" OFFSET ").append(expression(paging.getOffset(), true)).append(" ROWS");
            if (paging.getLimit() != null) {
                sql.append(" FETCH NEXT ").append(expression(paging.getLimit(), true)).append(" ROWS ONLY");
            }
        } else {
            if (select.getLimit() != null && !top) {
                sql.append(" LIMIT ").append(expression(select.getLimit(), true));
            }
            if (select.getOffset() != null) {
                // ROWS is added only when a driver lacks LIMIT, so a TOP driver gives SELECT TOP
                // 10 ... OFFSET 20 ROWS and a LIMIT driver gives LIMIT 10 OFFSET 20.
                sql.append(" OFFSET ").append(expression(select.getOffset(), true)).append(driver != null && !driver.supportsLimit() ? " ROWS" : "");
            }
        }
        return sql.toString();
    }

    private String where(SqlStatement statement) throws Exception {
        // Carries its own leading space, or is empty, so callers append it directly.
        return statement.getWhere() == null ? "" : " WHERE " + expression(statement.getWhere(), true);
    }

    private String list(java.util.List<? extends MappedExpression> items) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (MappedExpression item : items) {
            sb.append(sb.length() > 0 ? ", " : "").append(expression(item, true));
        }
        return sb.toString();
    }

    private String expression(MappedExpression e, boolean rewrite) throws Exception {
        // Only this rewrite is switched by the flag; nested calls pass false for the left side of
        // a BinaryExpr and the inside of a WrappedExpr.
        if (rewrite && dialect != null) {
            e = dialect.rewriteFunction(e);
        }
        if (e instanceof WildcardColumn) {
            return ((WildcardColumn) e).getQualifier() == null ? "*" : context.quoteIdentifier(((WildcardColumn) e).getQualifier()) + ".*";
        }
        if (e instanceof ColumnReference) {
            ColumnReference c = (ColumnReference) e;
            return (c.getQualifier() == null ? "" : context.quoteIdentifier(c.getQualifier()) + ".") + context.quoteIdentifier(c.getName());
        }
        if (e instanceof ExpressionSource) {
            // Written through a fixed double-quote helper rather than the context's quoting.
            return ((ExpressionSource) e).toSql(new SqlDialectHelper("\""));
        }
        if (e instanceof ExpressionFunction) {
            ExpressionFunction f = (ExpressionFunction) e;
            return f.getName() + "(" + list(f.getParams()) + ")";
        }
        if (e instanceof ExpressionGroup) {
            return "(" + list(java.util.Arrays.asList(((ExpressionGroup) e).getItems())) + ")";
        }
        if (e instanceof WrappedExpr) {
            return "(" + expression(((WrappedExpr) e).getInner(), false) + ")";
        }
        if (e instanceof BinaryExpr) {
            BinaryExpr b = (BinaryExpr) e;
            // MINUS writes a minus sign and every other operator an asterisk; only the right side
            // goes through function rewriting.
            return expression(b.getLeft(), false) + (b.getOperator() == ArithmeticOp.MINUS ? " - " : " * ") + expression(b.getRight(), true);
        }
        if (e instanceof Comparison) {
            Comparison c = (Comparison) e;
            return expression(c.getLeft(), true) + " " + c.getOperator().symbol + " " + expression(c.getRight(), true);
        }
        if (e instanceof ComparisonCondition) {
            ComparisonCondition c = (ComparisonCondition) e;
            // PREDICT TRUE writes the right side alone; prefix and suffix, empty when null, wrap
            // the text as given.
            String text = "PREDICT TRUE".equals(c.getOperator()) ? expression(c.getRight(), true)
                    : expression(c.getLeft(), true) + " " + c.getOperator() + " " + expression(c.getRight(), true);
            return StringUtils.defaultIfEmpty(c.getPrefix(), "") + text + StringUtils.defaultIfEmpty(c.getSuffix(), "");
        }
        if (e instanceof NotCondition) {
            return "NOT (" + expression((MappedExpression) ((NotCondition) e).getCondition(), true) + ")";
        }
        if (e instanceof LogicalExpression) {
            LogicalExpression l = (LogicalExpression) e;
            // Always parenthesised, so (a = 1 AND (b = 2 OR c = 3)) keeps its grouping at any
            // depth.
            return "(" + expression(l.getLeft(), true) + (l.getOperator() == LogicalOperator.And ? " AND " : " OR ") + expression(l.getRight(), true) + ")";
        }
        throw new UnsupportedFeatureException(Messages.format("The expression {0} cannot be written as SQL.", e.getClass().getSimpleName()));
    }
}
