package AltaVia;

/**
 * A parsed INSERT statement: <code>INSERT INTO table [(columns)] VALUES (values)</code>, or INSERT ... SELECT.
 */
public class InsertStatement extends SqlStatement {

    /** The statement's verb: INSERT, or UPSERT for an UpsertCommand. */
    protected String commandName = "INSERT";
    private NodeList<Expression> columns = new NodeList<Expression>();
    private ExpressionList<Expression> values = new ExpressionList<Expression>();
    /** The SELECT an INSERT ... SELECT takes its rows from; null for VALUES. */
    protected AbstractTableState sourceQuery;

    public InsertStatement(SqlContext parent) {
        super(parent);
    }

    /** Parses the statement from its verb on; values are literals, NULL, TRUE/FALSE or parameters (@p, ?). */
    public InsertStatement(SqlTokenizer src, SqlContext parent) throws Exception {
        super(parent);
        src.next(); // the verb
        src.expect("INTO");
        StringBuilder name = new StringBuilder(src.next().text);
        while (src.peek().is(".")) {
            src.next();
            name.append('.').append(src.next().text);
        }
        targetName = name.toString();
        target = TableName.parse(targetName).build();
        if (src.peek().is("(")) {
            src.next();
            do {
                columns.add(new ColumnReference(target, src.next().text));
            } while (src.next().is(","));
        }
        src.expect("VALUES");
        src.expect("(");
        SqlToken t;
        do {
            t = src.next();
            values.add(t.kind == SqlToken.STRING ? new ExpressionSource(LiteralType.STRING, t.text)
                    : t.kind == SqlToken.NUMBER ? new ExpressionSource(LiteralType.NUMBER, t.text)
                    : t.is("NULL") ? new ExpressionSource(LiteralType.STRING, null)
                    : t.is("TRUE") || t.is("FALSE") ? new ExpressionSource(LiteralType.BOOLEAN, t.text)
                    : t.text.startsWith("@") || t.is("?") ? new ExpressionSource(t.text)
                    : null);
            if (values.get(values.size() - 1) == null) {
                throw src.createError(Messages.format("{0} is not a value.", t.isEnd() ? "The end of the statement" : t.text));
            }
        } while (src.next().is(","));
        if (values.size() != columns.size() && !columns.isEmpty()) {
            throw src.createError(Messages.format("{0} columns are given {1} values.", String.valueOf(columns.size()),
                    String.valueOf(values.size())));
        }
    }

    public AbstractTableState getSourceQuery() {
        return sourceQuery;
    }

    public String getCommandName() {
        return commandName;
    }

    /** The columns named in the statement; empty when it names none. */
    public NodeList<Expression> getColumns() {
        return columns;
    }

    public ExpressionList<Expression> getValues() {
        return values;
    }

    protected void copyFrom(InsertStatement src) {
        super.copyFrom(src);
        commandName = src.commandName;
        columns = new NodeList<Expression>();
        columns.addAll(src.columns);
        values = new ExpressionList<Expression>();
        values.addAll(src.values);
        sourceQuery = src.sourceQuery;
    }

    @Override
    public Object clone() {
        InsertStatement s = new InsertStatement(null);
        s.copyFrom(this);
        return s;
    }
}
