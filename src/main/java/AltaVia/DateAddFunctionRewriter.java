/*
 * Rewrites ADDDATE/DATE_ADD and SUBDATE/DATE_SUB calls into DATEADD(unit, amount, date) calls.
 * canMap accepts only those names with exactly two arguments, the second being a plain value or an
 * INTERVAL expression. map relies on that check and casts the arguments without testing them
 * again. Subtraction is expressed by negating the amount, and any alias on the source call is kept
 * on the result.
 */
package AltaVia;

final class DateAddFunctionRewriter implements FunctionMapper {
	/**
	 * Function names that add to a date, matched against the call name through
	 * StringUtils.indexOf.
	 */
	private final static String[] addDateNames = new String[]{
		"ADDDATE",
		"DATE_ADD"
	};
	
	/**
	 * Function names that subtract; membership here makes map negate the amount.
	 */
	private final static String[] subDateNames = new String[]{
		"SUBDATE",
		"DATE_SUB"
	};
	
	/**
	 * Shared constant unit arguments that are placed directly into every rewritten call's argument
	 * list.
	 */
	private final static ExpressionSource yearPart = new ExpressionSource(new LiteralValue(LiteralType.STRING, "YEAR"));
	private final static ExpressionSource monthPart = new ExpressionSource(new LiteralValue(LiteralType.STRING, "MONTH"));
	private final static ExpressionSource dayPart = new ExpressionSource(new LiteralValue(LiteralType.STRING, "DAY"));
	private final static ExpressionSource hourPart = new ExpressionSource(new LiteralValue(LiteralType.STRING, "HOUR"));
	private final static ExpressionSource minutePart = new ExpressionSource(new LiteralValue(LiteralType.STRING, "MINUTE"));
	private final static ExpressionSource secondPart = new ExpressionSource(new LiteralValue(LiteralType.STRING, "SECOND"));
	private final static ExpressionSource negativeOne = new ExpressionSource(new LiteralValue(LiteralType.NUMBER, "-1"));

	@Override
	public MappedExpression map(Expression srcExpr) throws Exception {
		ExpressionList params = new ExpressionList();
		boolean isSubDateFunction = (-1 != StringUtils.indexOf(subDateNames, srcExpr.getName()));
		
		// A bare value as second argument means days: ADDDATE(d, 5) becomes DATEADD('DAY', 5, d).
		if (((ExpressionFunction)srcExpr).getParams().get(1) instanceof ExpressionSource)
		{
			params.add(dayPart);
			if (isSubDateFunction) {
				// The literal is read as an integer and negated during the rewrite, so SUBDATE(d,
				// 5) becomes DATEADD('DAY', -5, d).
				int val = -((ExpressionFunction)srcExpr).getParams().get(1).getLiteral().getInt(0);
				params.add(new ExpressionSource(new LiteralValue(LiteralType.NUMBER, val + "")));
			}
			else
				params.add(((ExpressionFunction)srcExpr).getParams().get(1));
			params.add(((ExpressionFunction)srcExpr).getParams().get(0));
		}
		else
		{
			IntervalExpr intervalDef = (IntervalExpr)((ExpressionFunction)srcExpr).getParams().get(1);
			Interval dateTimeInterval = intervalDef.getInterval();

			// The interval unit picks the matching unit literal; six units are handled here.
			if (dateTimeInterval.getUnit() == IntervalUnit.YEAR)
				params.add(yearPart);
			else if (dateTimeInterval.getUnit() == IntervalUnit.MONTH)
				params.add(monthPart);
			else if (dateTimeInterval.getUnit() == IntervalUnit.DAY)
				params.add(dayPart);
			else if (dateTimeInterval.getUnit() == IntervalUnit.HOUR)
				params.add(hourPart);
			else if (dateTimeInterval.getUnit() == IntervalUnit.MINUTE)
				params.add(minutePart);
			else if (dateTimeInterval.getUnit() == IntervalUnit.SECOND)
				params.add(secondPart);
			
			// The amount may be any expression, so it is negated by multiplying by -1 instead of
			// folding it: DATE_SUB(d, INTERVAL n MONTH) becomes DATEADD('MONTH', -1 * n, d).
			if (isSubDateFunction)
				params.add(new BinaryExpr(ArithmeticOp.MULTIPLY, negativeOne, intervalDef.getAmount()));
			else
				params.add(intervalDef.getAmount());
			params.add(((ExpressionFunction)srcExpr).getParams().get(0));
		}

		if (srcExpr.hasAlias())
			return new ExpressionFunction("DATEADD", ((ExpressionFunction)srcExpr).getAlias(), params);
		else
			return new ExpressionFunction("DATEADD", params);
	}

	@Override
	public boolean canMap(Expression expr) {
		if (!(expr instanceof ExpressionFunction))
			return false;

		if (-1 != StringUtils.indexOf(addDateNames, expr.getName()) ||
			-1 != StringUtils.indexOf(subDateNames, expr.getName()))
		{
			// map reads the argument at index 1 directly, so exactly two arguments are required
			// here.
			if (2 == ((ExpressionFunction)expr).getParams().size() &&
				(((ExpressionFunction)expr).getParams().get(1) instanceof ExpressionSource ||
				 ((ExpressionFunction)expr).getParams().get(1) instanceof IntervalExpr)) {
				return true;
			}
		}
		
		return false;
	}

}
