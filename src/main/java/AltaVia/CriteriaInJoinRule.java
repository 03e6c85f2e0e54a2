/*
 * Rewrite rule that gives statements of its own type to a JoinRewriter; the rewriter changes their
 * joins and records any failures in the shared error list.
 */
package AltaVia;

import java.util.List;

final class CriteriaInJoinRule extends RewriteRule
{
	public CriteriaInJoinRule(DiagnosticLog errorWriter, List<Exception> rewriteErrorList)
	{
		super(RewriteRuleType.CriteriaInJoin, errorWriter, rewriteErrorList);
	}

	@Override
	public void apply(SqlStatement state, RewriteContext context)
	{
		JoinRewriter joinStateRewriter = new JoinRewriter(null, errorWriter);
		joinStateRewriter.rewriteJoins((AbstractTableState)state, errors, context);
	}

	@Override
	protected boolean isApplicable(SqlStatement state)
	{
		if (matchesType(state))
			return true;
		return false;
	}
}
