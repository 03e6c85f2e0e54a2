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
        super("LOG", java.sql.Types.DOUBLE, 1, 2);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception 
    {
        checkArguments(args);

        if (isNull(args[0])) return null;

        // With one argument this is the natural log. With two, LOG(8, 2) = ln 8 / ln 2 = 3.
        double value = ValueConverter.toDouble(args[0], 1);
        double base = Math.E;

        if (args.length > 1)
        {
            base = ValueConverter.toDouble(args[1], Math.E);
        }

        return toResult(Math.log(value) / Math.log(base));
    }
}
