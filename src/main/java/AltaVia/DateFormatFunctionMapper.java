/*
 * Rewrites a two-argument STR_TO_DATE call as DATE_FORMAT, keeping its parameters and any alias.
 */
package AltaVia;

final class DateFormatFunctionMapper implements FunctionMapper
{
    public MappedExpression map(Expression expression) throws Exception
    {
        // Unchecked cast; callers must check canMap first, or a non-function expression throws
        // ClassCastException.
        ExpressionFunction expressionFunction = (ExpressionFunction)expression;
        if(expressionFunction.hasAlias())
            return new ExpressionFunction("DATE_FORMAT", expressionFunction.getAlias(), expressionFunction.getParams());
        else
            return new ExpressionFunction("DATE_FORMAT", expressionFunction.getParams());
    }

    public boolean canMap(Expression fun) {
	    if (!(fun instanceof ExpressionFunction)) {
	        return false;
	    }

    	ExpressionFunction func = ((ExpressionFunction)fun);
	    // Name match ignores case, so str_to_date(x, fmt) qualifies, while a one- or
	    // three-argument call does not.
	    return StringUtils.equalsIgnoreCase("STR_TO_DATE", func.getName()) && (2 == func.getParams().size());
    }
}
