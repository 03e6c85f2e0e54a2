/*
 * SYSDATETIME SQL function with no arguments: after checking arguments, it returns the TIMESTAMP
 * result of a new CurrentTimestampFunction.
 */
package AltaVia;

public class SysDateTimeFunction extends BaseFunction
{
	public SysDateTimeFunction()
	{ 
		super("SYSDATETIME", java.sql.Types.TIMESTAMP, 0, 0);
	}

	@Override
	public Object evaluate(EvalContext executionContext, Object[] arguments) throws Exception
	{
		checkArguments(arguments);
		return new CurrentTimestampFunction().evaluate(executionContext, arguments);
	}
}
