/*
 * A rewrite rule of type AppendNestedQueryTableName that hands matching statements to a fresh
 * NestedRewriter on each call.
 */
package AltaVia;

import java.util.List;

final class NestedQueryTableRule extends RewriteRule {

    public NestedQueryTableRule(final DiagnosticLog errorWriter, final List<Exception> errors) {
        super(RewriteRuleType.AppendNestedQueryTableName, errorWriter, errors);
    }

    @Override
    public void apply(final SqlStatement state, final RewriteContext context) {
        // A new rewriter is made for every statement, sharing only this rule's error list and
        // writer.
        new NestedRewriter(null, this.errors)
            .apply(state, this.errorWriter, context);
    }

    @Override
    protected boolean isApplicable(final SqlStatement state) {
        if (!this.matchesType(state)) {
            return false;
        }
        // The cast assumes that matchesType passes only table states.
        final AbstractTableState tableState = (AbstractTableState) state;
        if (tableState instanceof SelectNode) {
            // A SELECT with a wildcard column list over exactly one child is skipped. A wildcard
            // with two children, or named columns, still applies.
            boolean isAppendableSelectAll = tableState.getColumns().isWildcard();
            isAppendableSelectAll = isAppendableSelectAll && ((SelectNode) tableState).getChildren().size() == 1;
            if (isAppendableSelectAll) {
                return false;
            }
        }
        return true;
    }

}
