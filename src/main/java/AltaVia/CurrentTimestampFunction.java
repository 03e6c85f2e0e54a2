/*
 * Evaluates CURRENT_TIMESTAMP to the current date and time.
 */
package AltaVia;

import java.sql.Timestamp;

/**
 * CURRENT_TIMESTAMP: the date and time now.
 */
public class CurrentTimestampFunction extends BaseFunction {

    public CurrentTimestampFunction() {
        // 93 is java.sql.Types.TIMESTAMP, the type of the result.
        super("CURRENT_TIMESTAMP", 93, 0, 0);
    }

    @Override
    public Object evaluate(EvalContext ctx, Object[] args) throws Exception {
        checkArguments(args);
        // The clock is read on each call, so each evaluation gives its own time.
        return new Timestamp(System.currentTimeMillis());
    }
}
