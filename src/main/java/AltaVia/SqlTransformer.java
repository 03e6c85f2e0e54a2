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

    /** How text compares in the database. */
    public static class Options {
        /** True when text comparisons are case sensitive (the CaseSensitive property). */
        public boolean caseSensitive;
    }

    /** The flags tell whether the database's SQL has subqueries and joins; the SELECTs written have neither. */
    public SqlTransformer(JdbcProvider provider, boolean subqueries, boolean joins) {
        this.provider = provider;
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
