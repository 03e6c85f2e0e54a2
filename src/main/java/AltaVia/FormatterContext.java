package AltaVia;

/**
 * What a SqlFormatter writes for: the rewriter of the provider whose names it quotes; without one, names are quoted
 * in standard SQL's double quotes.
 */
public class FormatterContext {
    private final SqlTransformer dialect;

    public FormatterContext(SqlTransformer dialect) {
        this.dialect = dialect;
    }

    public String quoteIdentifier(String name) throws Exception {
        return dialect != null ? dialect.getProvider().quoteIdentifier(name) : "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public String quoteTable(TableName table) throws Exception {
        return dialect != null ? dialect.getProvider().getQualifiedTableName(table) : quoteIdentifier(table.getName());
    }
}
