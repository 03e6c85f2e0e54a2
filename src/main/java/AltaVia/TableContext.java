package AltaVia;

/**
 * The paging clause of a SELECT (OFFSET n ROWS FETCH NEXT m ROWS ONLY), for the databases that have no LIMIT.
 */
public class TableContext {
    private final Expression offset;
    private Expression limit;

    /** The flag tells whether the offset is a percentage; only row counts are written. */
    public TableContext(Expression offset, boolean percent) {
        this.offset = offset;
    }

    /** The rows fetched after the offset; null fetches the rest. The flags (percent, WITH TIES) are not written. */
    public void setLimit(Expression limit, boolean percent, boolean withTies) {
        this.limit = limit;
    }

    public Expression getOffset() {
        return offset;
    }

    public Expression getLimit() {
        return limit;
    }
}
