package AltaVia;

/**
 * A statement that renames a table: the table and the name (a TableRef) it gets.
 */
public class RenameTableNode extends SqlNode {
    private final TableName source;
    private final TableName target;

    public RenameTableNode(TableName source, TableName target) {
        this.source = source;
        this.target = target;
    }

    public TableName getSource() {
        return source;
    }

    public TableName getTarget() {
        return target;
    }
}
