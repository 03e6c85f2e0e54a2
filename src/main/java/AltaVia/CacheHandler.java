package AltaVia;

/**
 * A duplicate filter that events of the query reach: it keeps no state beyond the filter's own.
 */
abstract class CacheHandler extends DuplicateFilter {

    protected CacheHandler() {
        super(null);
    }

    @Override
    protected void resetState() {
    }

    /** Handles an event of the query. */
    public abstract void onEvent(int eventType, boolean flag, QueryContext queryContext);
}
