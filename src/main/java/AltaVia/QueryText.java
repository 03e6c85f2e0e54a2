package AltaVia;

/**
 * A query handed to a provider: its SQL text and parameters, or its parsed statement, and its kind.
 */
public class QueryText {

    private final String text;
    private final Object parameters;
    private final QueryKind kind;
    private final SqlNode node;

    public QueryText(String text, Object parameters, QueryKind kind) {
        this.text = text;
        this.parameters = parameters;
        this.kind = kind;
        this.node = null;
    }

    /** A parsed statement or query node; an INSERT, UPDATE or DELETE statement gives its kind. */
    public QueryText(SqlNode node) {
        this.text = null;
        this.parameters = null;
        this.kind = node instanceof InsertStatement ? QueryKind.INSERT : node instanceof UpdateStatement ? QueryKind.UPDATE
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

    public Object getParameters() {
        return parameters;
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

    /** The statement as a SELECT state, or null when it is not one. */
    public AbstractTableState getTableState() {
        return node instanceof AbstractTableState ? (AbstractTableState) node : null;
    }

    /** The statement as an INSERT, or null when it is not one. */
    public InsertStatement getInsert() {
        return node instanceof InsertStatement ? (InsertStatement) node : null;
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
