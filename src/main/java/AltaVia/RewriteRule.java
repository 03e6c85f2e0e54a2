package AltaVia;

import java.util.List;

/**
 * A rewrite of a SELECT before it is pushed down. {@link #applyTo} runs it on the statements it applies to.
 */
abstract class RewriteRule {

    protected final RewriteRuleType type;
    /** Where the rule reports what it did. */
    protected final DiagnosticLog errorWriter;
    /** Where the rule collects the errors that did not stop it. */
    protected final List<Exception> errors;

    protected RewriteRule(RewriteRuleType type, DiagnosticLog errorWriter, List<Exception> errors) {
        this.type = type;
        this.errorWriter = errorWriter;
        this.errors = errors;
    }

    public abstract void apply(SqlStatement state, RewriteContext context);

    /** True when the rule applies to the statement; by default when it is of the type the rules work on. */
    protected boolean isApplicable(SqlStatement state) {
        return matchesType(state);
    }

    /** True for the statements the rules work on: SELECTs. */
    protected boolean matchesType(SqlStatement state) {
        return state instanceof AbstractTableState;
    }

    /** Applies the rule when it applies to the statement; true when it did. */
    public boolean applyTo(SqlStatement state, RewriteContext context) {
        if (!isApplicable(state)) {
            return false;
        }
        apply(state, context);
        return true;
    }
}
