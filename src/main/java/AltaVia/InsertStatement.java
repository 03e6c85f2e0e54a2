package AltaVia;

/**
 * A parsed INSERT statement: <code>INSERT INTO table [(columns)] VALUES (values)</code>, or
 * <code>INSERT INTO table [(columns)] SELECT columns FROM table</code>.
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
        target = StatementParser.parseTarget(src, this);
        targetName = target.getFullName();
        if (src.peek().is("(")) {
            src.next();
            do {
                columns.add(new ColumnReference(target, src.next().text));
            } while (src.next().is(","));
        }
        if (src.peek().is("SELECT")) {
            sourceQuery = StatementParser.parseSelect(src, this);
            return;
        }
        src.expect("VALUES");
        src.expect("(");
        do {
            values.add(StatementParser.parseExpression(src, this));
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

    /** Sets the columns and their values from the assignments. */
    public void setValues(FieldList assignments) {
        columns = new NodeList<Expression>();
        values = new ExpressionList<Expression>();
        for (ColumnAssignment a : assignments) {
            columns.add(new ColumnReference(null, a.getName()));
            values.add((Expression) a.getNode());
        }
    }

    /** The columns named in the statement. */
    public ColumnList getColumnList() {
        return new ColumnList(columns);
    }

    /** The values written: those of VALUES, or the columns the SELECT reads. */
    @Override
    public java.util.List<? extends MappedExpression> getValueList() {
        return sourceQuery != null ? sourceQuery.getColumns() : values;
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
