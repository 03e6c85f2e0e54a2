package AltaVia;

/**
 * A query handed to a provider: its SQL text and parameters, or its parsed statement, and its kind.
 */
public class QueryText {

    private final String text;
    private final Object parameters;
    private final QueryKind kind;
    private final SqlStatement statement;

    public QueryText(String text, Object parameters, QueryKind kind) {
        this.text = text;
        this.parameters = parameters;
        this.kind = kind;
        this.statement = null;
    }

    public QueryText(SqlStatement statement) {
        this.text = null;
        this.parameters = null;
        this.kind = QueryKind.UNKNOWN;
        this.statement = statement;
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

    public SqlStatement getStatement() {
        return statement;
    }

    /** The statement as a SELECT state, or null when it is not one. */
    public AbstractTableState getTableState() {
        return statement instanceof AbstractTableState ? (AbstractTableState) statement : null;
    }
}
