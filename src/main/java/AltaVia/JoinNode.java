package AltaVia;

/**
 * A SELECT over two joined tables: the tables in join order, the ON condition, the select list, and the SELECT of
 * each side that is pushed down on its own.
 */
public class JoinNode extends PlanNode {

    private final AbstractTableState left;
    private final AbstractTableState right;
    private final NodeList<TableRef> tables = new NodeList<TableRef>();
    private JoinCondition condition;

    /** A join of the tables of the condition, in its order; left and right are the SELECTs of each side. */
    public JoinNode(AbstractTableState left, AbstractTableState right, JoinCondition condition) {
        super(null);
        this.left = left;
        this.right = right;
        this.condition = condition;
        tables.add(condition.getLeftTable());
        tables.add(condition.getRightTable());
    }

    public AbstractTableState getLeft() {
        return left;
    }

    public AbstractTableState getRight() {
        return right;
    }

    public NodeList<TableRef> getTables() {
        return tables;
    }

    public JoinCondition getCondition() {
        return condition;
    }

    public void setCondition(JoinCondition condition) {
        this.condition = condition;
    }

    @Override
    public TableRef getPrimaryTable() {
        return tables.isEmpty() ? null : tables.get(0);
    }

    @Override
    public Object clone() {
        JoinNode j = new JoinNode(left, right, condition);
        j.copyFrom(this);
        j.tables.clear();
        j.tables.addAll(tables);
        return j;
    }
}
