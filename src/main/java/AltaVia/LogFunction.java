package AltaVia;

/**
 * Implementation of the Log function.
 */
public class LogFunction extends BaseFunction
{
    /**
     * Constructor for LOG function, creates a function with the given parameters.
     */
    public LogFunction()
    {
        super("LOG", 8, 1, 2);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception 
    {
        checkArguments(args);

        if (isNull(args[0])) return null;

        double value = ValueConverter.toDouble(args[0], 1);
        double base = 2.718281828459045;

        if (args.length > 1)
        {
            base = ValueConverter.toDouble(args[1], 2.718281828459045);
        }

        return toResult(Math.log(value) / Math.log(base));
    }
}
