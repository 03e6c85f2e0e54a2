package AltaVia;

/**
 * What a SqlFormatter writes for: the rewriter of the provider whose names it quotes, and the driver's dialect (its
 * quotes and whether it writes LIMIT or TOP). Without a provider, names are quoted as the dialect quotes them, else
 * in standard SQL's double quotes.
 */
public class FormatterContext {
    private final SqlTransformer dialect;
    private final DriverProvider driver;

    public FormatterContext(SqlTransformer dialect) {
        this(dialect, null);
    }

    public FormatterContext(SqlTransformer dialect, DriverProvider driver) {
        this.dialect = dialect;
        this.driver = driver;
    }

    public SqlTransformer getDialect() {
        return dialect;
    }

    /** The driver's dialect, or null. */
    public DriverProvider getDriver() {
        return driver;
    }

    public String quoteIdentifier(String name) throws Exception {
        if (dialect != null && dialect.getProvider() != null) {
            return dialect.getProvider().quoteIdentifier(name);
        }
        return driver != null ? driver.quoteIdentifier(name) : "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** The table's catalog, schema and name, each quoted, joined by dots; the parts not given are left out. */
    public String quoteTable(TableName table) throws Exception {
        if (dialect != null && dialect.getProvider() != null) {
            return dialect.getProvider().getQualifiedTableName(table);
        }
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { table.getCatalog(), table.getSchema(), table.getName() }) {
            if (!StringUtils.isNullOrEmpty(part)) {
                sb.append(sb.length() > 0 ? "." : "").append(quoteIdentifier(part));
            }
        }
        return sb.toString();
    }

    /** The SQL text of a column (or other expression) of an ORDER BY or select list. */
    public String resolveColumn(MappedExpression column) throws Exception {
        return SqlFormatter.create(this).translate(column);
    }
}
