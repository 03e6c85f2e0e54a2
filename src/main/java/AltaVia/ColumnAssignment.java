package AltaVia;

/**
 * A column an INSERT or UPDATE sets, with the value it gets (a literal or a parameter such as <code>@p1</code>).
 */
public class ColumnAssignment {
    private final String columnName;
    private final Expression value;

    public ColumnAssignment(String columnName, Expression value) {
        this.columnName = columnName;
        this.value = value;
    }

    public String getColumnName() {
        return columnName;
    }

    public Expression getValue() {
        return value;
    }
}
