package AltaVia;

import java.util.List;

/**
 * Names the derived tables of a SELECT that have no alias (T1, T2...), in the SELECTs nested in it too.
 */
class NestedRewriter {

    private final RewriteRule owner;
    private final List<Exception> errors;

    /** @param owner the rule that runs the rewrite, or null. */
    NestedRewriter(RewriteRule owner, List<Exception> errors) {
        this.owner = owner;
        this.errors = errors;
    }

    /** Names the derived tables; a nested SELECT that fails is left as it is and its error collected. */
    void apply(SqlStatement state, DiagnosticLog log, RewriteContext context) {
        if (state instanceof JoinNode) {
            apply(((JoinNode) state).getLeft(), log, context);
            apply(((JoinNode) state).getRight(), log, context);
            return;
        }
        TableName table = state.getTable();
        if (table == null || !table.isDerived()) {
            return;
        }
        try {
            apply(table.getSubquery(), log, context);
        } catch (RuntimeException e) {
            errors.add(e);
        }
        if (!table.hasAlias()) {
            String alias = "T" + context.nextTableNumber();
            state.setTable(TableName.builder(table).setAlias(alias).build());
            if (log != null) {
                log.report(TraceMessage.traced((owner == null ? "" : owner.type + ": ") + "nested query table named " + alias), Severity.INFO);
            }
        }
    }
}
