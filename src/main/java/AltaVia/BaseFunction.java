package AltaVia;

import java.util.Locale;

/**
 * Base of the scalar SQL functions: the name, the java.sql.Types code of the result and the number of arguments.
 */
public abstract class BaseFunction implements SqlFunction {

    private final String name;
    /** The java.sql.Types code of the result; -99 when it is that of the arguments. */
    protected final int sqlType;
    private final int minArgs;
    private final int maxArgs;

    /**
     * @param maxArgs the most arguments taken; -1 for no limit.
     */
    protected BaseFunction(String name, int sqlType, int minArgs, int maxArgs) {
        this.name = name;
        this.sqlType = sqlType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    /** The function of the given name, or null when there is none. */
    public static SqlFunction forName(String name) {
        switch (name.toUpperCase(Locale.ROOT)) {
        case "LOG":
            return new LogFunction();
        case "GREATEST":
            return new GreatestFunction();
        case "LOCATE":
            return new LocateFunction();
        case "QUARTER":
            return new QuarterFunction();
        case "SYSDATETIME":
            return new SysDateTimeFunction();
        case "CURRENT_TIMESTAMP":
            return new CurrentTimestampFunction();
        default:
            return null;
        }
    }

    /** Refuses a number of arguments the function does not take. */
    protected void checkArguments(Object[] args) throws MetadataException {
        int n = args == null ? 0 : args.length;
        if (n < minArgs || maxArgs >= 0 && n > maxArgs) {
            throw new MetadataException("Function", Messages.format("The function {0} cannot take {1} arguments.", name, n));
        }
    }

    /** True for NULL: null, or a Value that is NULL. */
    protected boolean isNull(Object value) {
        return value == null || value instanceof Value && ((Value) value).isNull();
    }

    /** The double as the result; NULL when it is not a number or infinite (LOG(0), LOG(-1)). */
    protected Object toResult(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
    }
}
