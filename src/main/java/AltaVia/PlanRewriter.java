package AltaVia;

/**
 * Rewrites a node of the query plan in place: the join condition (through its tables), then the join inputs.
 */
abstract class PlanRewriter {

    public PlanNode rewrite(PlanNode node) throws Exception {
        if (node instanceof JoinNode) {
            JoinNode join = (JoinNode) node;
            join.setCondition(rewriteCondition(join.getCondition()));
        }
        swapJoinInputs(node);
        return node;
    }

    /** Swaps the inputs of a join when the rewrite needs it; true when it did. Nothing is swapped by default. */
    protected boolean swapJoinInputs(PlanNode node) throws Exception {
        return false;
    }

    /** The condition with its tables rewritten; the same condition when no table changed. */
    protected JoinCondition rewriteCondition(JoinCondition condition) throws Exception {
        if (condition == null) {
            return null;
        }
        TableRef left = rewriteTable(condition.getLeftTable());
        TableRef right = rewriteTable(condition.getRightTable());
        return left == condition.getLeftTable() && right == condition.getRightTable() ? condition
                : new JoinCondition(left, right, condition.getOperator(), condition.getLeftColumn(), condition.getRightColumn());
    }

    /** The table reference to use instead of the given one; the same by default. */
    protected TableRef rewriteTable(TableRef table) throws Exception {
        return table;
    }
}
