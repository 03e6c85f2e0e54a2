package AltaVia;

/**
 * The ON condition of a join: the joined tables, in join order, and the comparison of a column of each.
 * The columns name their own tables, so the comparison holds whichever table comes first.
 */
public class JoinCondition {

    private final TableRef leftTable;
    private final TableRef rightTable;
    private final ComparisonOperator operator;
    private final Expression leftColumn;
    private final Expression rightColumn;

    public JoinCondition(TableRef leftTable, TableRef rightTable, ComparisonOperator operator, Expression leftColumn,
            Expression rightColumn) {
        this.leftTable = leftTable;
        this.rightTable = rightTable;
        this.operator = operator;
        this.leftColumn = leftColumn;
        this.rightColumn = rightColumn;
    }

    public TableRef getLeftTable() {
        return leftTable;
    }

    public TableRef getRightTable() {
        return rightTable;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public Expression getLeftColumn() {
        return leftColumn;
    }

    public Expression getRightColumn() {
        return rightColumn;
    }
}
