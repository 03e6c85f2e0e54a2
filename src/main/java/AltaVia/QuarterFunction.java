/*
 * QUARTER SQL function that takes one argument and returns null for a null argument. Otherwise it
 * maps the date's month to its quarter number.
 */
package AltaVia;

public class QuarterFunction extends BaseFunction
{
	public QuarterFunction()
	{
		super("QUARTER", java.sql.Types.INTEGER, 1, 1);
	}

	@Override
	public Object evaluate(EvalContext executionContext, Object[] arguments) throws Exception
	{
		checkArguments(arguments);		
		if (isNull(arguments[0]))
			return null;
		ValueConverter converter=new ValueConverter();
		int month = DateValues.toDate(arguments[0], converter).getMonth();
		// Months 1 to 3 give 1, 4 to 6 give 2, 7 to 9 give 3 and 10 to 12 give 4, so month 8 gives
		// 3. Any month at or below zero, or above 12, throws.
		if (month > 0)
			if (month <= 3)
				return 1;
			else if (month <= 6)
				return 2;
			else if (month <= 9)
				return 3;
			else if (month <= 12)
				return 4;
			else
			{
				throw new MetadataException("Function", Messages.get("Month is not a valid value."));
			}
		
		throw new MetadataException("Function", Messages.get("Month is not a valid value."));
	}
}
