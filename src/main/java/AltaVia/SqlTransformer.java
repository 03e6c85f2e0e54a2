package AltaVia;

/**
 * Rewrites the parts of a parsed query for one database while it is written as SQL (SqlFormatter): functions the
 * database names differently, the LIMIT and OFFSET of a SELECT, column collations. This one leaves them as they are;
 * a provider's rewriter overrides the hooks it needs.
 */
public class SqlTransformer {
    /** The provider the queries are written for. */
    protected final JdbcProvider provider;
    protected final Options options = new Options();

    /** What the database's SQL allows, and how text compares. */
    public static class Options {
        public boolean subqueries;
        public boolean joins;
        /** True when text comparisons are case sensitive (the CaseSensitive property). */
        public boolean caseSensitive;
    }

    public SqlTransformer(JdbcProvider provider, boolean subqueries, boolean joins) {
        this.provider = provider;
        this.options.subqueries = subqueries;
        this.options.joins = joins;
        this.options.caseSensitive = provider != null && StringUtils.parseBoolean(provider.getConnectionProperty("casesensitive"), false);
    }

    public JdbcProvider getProvider() {
        return provider;
    }

    /** A function call or other expression inside an expression, as the database writes it. */
    protected MappedExpression rewriteFunction(MappedExpression expression) throws Exception {
        return expression;
    }

    /** An expression of the select list, as the database writes it. */
    protected Expression rewriteExpression(Expression expression) throws Exception {
        return expression;
    }

    /** Adjusts a statement before it is written (e.g. its LIMIT as a paging clause); true when it changed it. */
    protected boolean rewriteCondition(SqlNode condition) throws Exception {
        return false;
    }

    /** The type of a column definition, with the collation the database compares it in. */
    protected DataTypeMapping rewriteCollation(DataTypeMapping columnMapping) throws Exception {
        return columnMapping;
    }
}
