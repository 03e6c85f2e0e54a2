package AltaVia;

/**
 * Parses the parts that statements share: the name of the table they work on, and a value.
 */
public final class StatementParser {

    private StatementParser() {
    }

    /** A table name, its parts separated by dots: <code>[[catalog.]schema.]table</code>. */
    public static TableName parseTarget(SqlTokenizer tokens, SqlContext context) throws MetadataException {
        StringBuilder name = new StringBuilder(tokens.next().text);
        while (tokens.peek().is(".")) {
            tokens.next();
            name.append('.').append(tokens.next().text);
        }
        return TableName.parse(name.toString()).build();
    }

    /** A SELECT of one table's columns: <code>SELECT * | column [AS alias], ... FROM table</code>. */
    public static SelectNode parseSelect(SqlTokenizer tokens, SqlContext context) throws MetadataException {
        tokens.expect("SELECT");
        SelectNode select = new SelectNode(context);
        while (true) {
            SqlToken column = tokens.next();
            String alias = null;
            if (tokens.peek().is("AS")) {
                tokens.next();
                alias = tokens.next().text;
            }
            select.getColumns().add(column.is("*") ? new WildcardColumn()
                    : new ColumnReference(null, column.text, alias, java.sql.Types.OTHER, select.getColumns().size()));
            if (!tokens.peek().is(",")) {
                break;
            }
            tokens.next();
        }
        tokens.expect("FROM");
        select.setTable(parseTarget(tokens, select));
        return select;
    }

    /** A value: a string or number literal, NULL, TRUE or FALSE, or a parameter (@p, ?). */
    public static Expression parseExpression(SqlTokenizer tokens, SqlContext context) throws MetadataException {
        SqlToken t = tokens.next();
        Expression value = t.kind == SqlToken.STRING ? new ExpressionSource(LiteralType.STRING, t.text)
                : t.kind == SqlToken.NUMBER ? new ExpressionSource(LiteralType.NUMBER, t.text)
                : t.is("NULL") ? new ExpressionSource(LiteralType.STRING, null)
                : t.is("TRUE") || t.is("FALSE") ? new ExpressionSource(LiteralType.BOOLEAN, t.text)
                : t.text.startsWith("@") || t.is("?") ? new ExpressionSource(t.text)
                : null;
        if (value == null) {
            throw tokens.createError(Messages.format("{0} is not a value.", t.isEnd() ? "The end of the statement" : t.text));
        }
        return value;
    }
}
