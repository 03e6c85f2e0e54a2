package AltaVia;

/**
 * A query handed to a provider: its SQL text or its parsed statement, and its kind.
 */
public class QueryText {

    private final String text;
    private final QueryKind kind;
    private final SqlNode node;

    /** A query of SQL text; the parameters are not kept (every caller passes none). */
    public QueryText(String text, Object parameters, QueryKind kind) {
        this.text = text;
        this.kind = kind;
        this.node = null;
    }

    /** A parsed statement or query node; an INSERT, UPSERT, UPDATE or DELETE statement gives its kind. */
    public QueryText(SqlNode node) {
        this.text = null;
        this.kind = node instanceof UpsertCommand ? QueryKind.UPSERT : node instanceof InsertStatement ? QueryKind.INSERT : node instanceof UpdateStatement ? QueryKind.UPDATE
                : node instanceof DeleteStatement ? QueryKind.DELETE : QueryKind.UNKNOWN;
        this.node = node;
    }

    /** A query of the given SQL text, without parameters. */
    public static QueryText of(String text) {
        return new QueryText(text, null, QueryKind.UNKNOWN);
    }

    public String getText() {
        return text;
    }

    public QueryKind getKind() {
        return kind;
    }

    public boolean isInsertQuery() {
        return kind == QueryKind.INSERT;
    }

    /** The parsed statement, or null when the query is a text or a node that is not a statement. */
    public SqlStatement getStatement() {
        return node instanceof SqlStatement ? (SqlStatement) node : null;
    }

    /** The parsed statement or node; null for a query of text. */
    public SqlNode getNode() {
        return node;
    }

    /** The statement as a SELECT state, or null when it is not one. */
    public AbstractTableState getTableState() {
        return node instanceof AbstractTableState ? (AbstractTableState) node : null;
    }

    /**
     * The values an INSERT (or UPSERT) of VALUES writes, each as the column it is assigned to, or an UPDATE's SET
     * list; none for other statements, or an INSERT that names no columns or takes its rows from a SELECT.
     */
    public ExpressionList<Expression> getExpressions() {
        ExpressionList<Expression> assignments = new ExpressionList<Expression>();
        InsertStatement insert = getInsert();
        if (insert != null && insert.getSourceQuery() == null && insert.getColumns().size() == insert.getValues().size()) {
            for (int i = 0; i < insert.getColumns().size(); i++)
                assignments.add(new ColumnAssignment(insert.getColumns().get(i).getName(), insert.getValues().get(i)));
        }
        if (getUpdate() != null)
            assignments.addAll(getUpdate().getColumns());
        return assignments;
    }

    /** The SELECT an INSERT takes its rows from (INSERT ... SELECT), or null. */
    public AbstractTableState getSource() {
        InsertStatement insert = getInsert();
        return insert == null ? null : insert.getSourceQuery();
    }

    /** The statement as an INSERT, or null when it is not one. */
    public InsertStatement getInsert() {
        return node instanceof InsertStatement ? (InsertStatement) node : null;
    }

    /** The statement as an UPSERT (an INSERT that updates the rows whose keys exist), or null when it is not one. */
    public InsertStatement getUpsert() {
        return kind == QueryKind.UPSERT && node instanceof InsertStatement ? (InsertStatement) node : null;
    }

    /** The statement as an UPDATE, or null when it is not one. */
    public UpdateStatement getUpdate() {
        return node instanceof UpdateStatement ? (UpdateStatement) node : null;
    }

    /** The statement as a DELETE, or null when it is not one. */
    public DeleteStatement getDelete() {
        return node instanceof DeleteStatement ? (DeleteStatement) node : null;
    }
}
