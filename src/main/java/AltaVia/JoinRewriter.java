package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the WHERE criteria of a join that name the columns of one table only into the SELECT of that table, so that
 * the source filters each side before the join. The WHERE keeps them, so a criterion copied to the side whose missing
 * rows become NULLs still filters those; IS criteria, which hold for NULLs, are not copied.
 */
class JoinRewriter {

    private final RewriteRule owner;
    private final DiagnosticLog log;

    /** @param owner the rule that runs the rewrite, or null. */
    JoinRewriter(RewriteRule owner, DiagnosticLog log) {
        this.owner = owner;
        this.log = log;
    }

    void rewriteJoins(AbstractTableState state, List<Exception> errors, RewriteContext context) {
        if (!(state instanceof JoinNode) || state.getWhere() == null) {
            return;
        }
        JoinNode join = (JoinNode) state;
        JoinType type = join.getCondition().getLeftTable().getJoinType();
        List<Comparison> criteria = new ArrayList<Comparison>();
        split(state.getWhere(), criteria);
        int copied = 0;
        for (Comparison c : criteria) {
            TableName table = tableOf(c);
            if (c.getOperator() == ComparisonOperator.IS || table == null) {
                continue;
            }
            if (sameTable(table, join.getCondition().getLeftTable()) && type != JoinType.RIGHT && type != JoinType.FULL) {
                addCriterion(join.getLeft(), c);
                copied++;
            } else if (sameTable(table, join.getCondition().getRightTable()) && type != JoinType.LEFT && type != JoinType.FULL) {
                addCriterion(join.getRight(), c);
                copied++;
            }
        }
        if (copied > 0 && log != null) {
            log.report(TraceMessage.traced((owner == null ? "" : owner.type + ": ") + copied + " criteria copied into the joined tables"), Severity.INFO);
        }
    }

    private static void split(MappedExpression where, List<Comparison> out) {
        if (where instanceof LogicalExpression && ((LogicalExpression) where).getOperator() == LogicalOperator.And) {
            split(((LogicalExpression) where).getLeft(), out);
            split(((LogicalExpression) where).getRight(), out);
        } else if (where instanceof Comparison) {
            out.add((Comparison) where);
        }
    }

    /** The one table whose columns the comparison names (the other side a constant), or null. */
    private static TableName tableOf(Comparison c) {
        MappedExpression column = c.getLeft() instanceof ColumnReference ? c.getLeft() : c.getRight();
        MappedExpression other = column == c.getLeft() ? c.getRight() : c.getLeft();
        return column instanceof ColumnReference && other.isConstant() ? ((ColumnReference) column).getTable() : null;
    }

    private static boolean sameTable(TableName column, TableName table) {
        String qualifier = column.hasAlias() ? column.getAlias() : column.getName();
        return StringUtils.equalsIgnoreCase(qualifier, table.hasAlias() ? table.getAlias() : table.getName());
    }

    private static void addCriterion(AbstractTableState side, Comparison c) {
        side.setWhere(side.getWhere() == null ? c : new LogicalExpression(side.getWhere(), LogicalOperator.And, c));
    }
}
