package AltaVia;

/**
 * A node that gathers a value from each row and gives one result at the end.
 */
public interface Accumulator {

    /**
     * Takes the context's current row in.
     * @param accepted false when the row does not pass the aggregate's filter.
     */
    void accumulate(EvalContext ctx, boolean accepted);

    /** The result over the rows taken in. */
    Value finish(EvalContext ctx) throws Exception;
}
