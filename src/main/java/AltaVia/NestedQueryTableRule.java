package AltaVia;

import java.util.List;

final class NestedQueryTableRule extends BaseRule {

    public NestedQueryTableRule(final RuleBuilder builder, final List<Exception> errors) {
        super(RuleNames.AppendNestedQueryTableName, builder, errors);
    }

    @Override
    public void apply(final TableState state, final Visitor visitor) {
        new NestedRewriter(null, this.errors)
            .apply(state, this.subject, visitor);
    }

    @Override
    protected boolean matches(final TableState state) {
        if (!this.isApplicable(state)) {
            return false;
        }
        final AbstractTableState tableState = (AbstractTableState) state;
        if (tableState instanceof NestedTableState) {
            boolean isAppendableSelectAll = tableState.getSelectList().isWildcard();
            isAppendableSelectAll = isAppendableSelectAll && ((NestedTableState) tableState).getChildren().size() == 1;
            if (isAppendableSelectAll) {
                return false;
            }
        }
        return true;
    }

}
