package AltaVia;

/**
 * The columns a statement names, such as the (a, b) of <code>INSERT INTO t (a, b) ...</code>.
 */
public class ColumnList {
    private final NodeList<Expression> columns;

    public ColumnList(NodeList<Expression> columns) {
        this.columns = columns;
    }

    public NodeList<Expression> getColumns() {
        return columns;
    }
}
