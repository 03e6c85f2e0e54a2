package AltaVia;

/**
 * Writes a parsed SELECT as SQL text: its select list, table, WHERE, and its LIMIT/OFFSET or paging clause, with the
 * dialect's rewrites applied. Other statements are refused.
 */
public class SqlFormatter {
    private final FormatterContext context;
    private SqlTransformer dialect;

    private SqlFormatter(FormatterContext context) {
        this.context = context;
    }

    public static SqlFormatter create(FormatterContext context) {
        return new SqlFormatter(context);
    }

    public void setDialect(SqlTransformer dialect) {
        this.dialect = dialect;
    }

    public String format(SqlNode node) throws Exception {
        if (!(node instanceof AbstractTableState)) {
            throw new UnsupportedFeatureException(Messages.format("The statement {0} cannot be written as SQL.", node == null ? "null" : node.getClass().getSimpleName()));
        }
        AbstractTableState select = (AbstractTableState) node;
        if (dialect != null) {
            dialect.rewriteCondition(select);
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < select.getColumns().size(); i++) {
            Expression column = select.getColumns().get(i);
            MappedExpression written = dialect == null ? column : dialect.rewriteExpression(column);
            sql.append(i > 0 ? ", " : "").append(expression(written, false));
            if (column.hasAlias() && column.getAlias() != null) {
                sql.append(" AS ").append(context.quoteIdentifier(column.getAlias()));
            }
        }
        if (select.getTable() != null) {
            sql.append(" FROM ").append(context.quoteTable(select.getTable()));
        }
        if (select.getWhere() != null) {
            sql.append(" WHERE ").append(expression(select.getWhere(), true));
        }
        TableContext paging = select.getPaging();
        if (paging != null) {
            sql.append(" OFFSET ").append(expression(paging.getOffset(), true)).append(" ROWS");
            if (paging.getLimit() != null) {
                sql.append(" FETCH NEXT ").append(expression(paging.getLimit(), true)).append(" ROWS ONLY");
            }
        } else {
            if (select.getLimit() != null) {
                sql.append(" LIMIT ").append(expression(select.getLimit(), true));
            }
            if (select.getOffset() != null) {
                sql.append(" OFFSET ").append(expression(select.getOffset(), true));
            }
        }
        return sql.toString();
    }

    private String expression(MappedExpression e, boolean rewrite) throws Exception {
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
            ExpressionSource s = (ExpressionSource) e;
            return s.isParameter() ? "?" : s.isNull() ? "NULL" : s.getLiteralType() == LiteralType.STRING ? "'" + s.getName().replace("'", "''") + "'" : s.getName();
        }
        if (e instanceof ExpressionFunction) {
            ExpressionFunction f = (ExpressionFunction) e;
            StringBuilder sb = new StringBuilder(f.getName()).append("(");
            for (int i = 0; i < f.getParams().size(); i++) {
                sb.append(i > 0 ? ", " : "").append(expression(f.getParams().get(i), true));
            }
            return sb.append(")").toString();
        }
        if (e instanceof WrappedExpr) {
            return "(" + expression(((WrappedExpr) e).getInner(), false) + ")";
        }
        if (e instanceof BinaryExpr) {
            BinaryExpr b = (BinaryExpr) e;
            return expression(b.getLeft(), false) + (b.getOperator() == ArithmeticOp.MINUS ? " - " : " * ") + expression(b.getRight(), true);
        }
        if (e instanceof Comparison) {
            Comparison c = (Comparison) e;
            return expression(c.getLeft(), true) + " " + c.getOperator().symbol + " " + expression(c.getRight(), true);
        }
        if (e instanceof LogicalExpression) {
            LogicalExpression l = (LogicalExpression) e;
            return "(" + expression(l.getLeft(), true) + (l.getOperator() == LogicalOperator.And ? " AND " : " OR ") + expression(l.getRight(), true) + ")";
        }
        throw new UnsupportedFeatureException(Messages.format("The expression {0} cannot be written as SQL.", e.getClass().getSimpleName()));
    }
}
