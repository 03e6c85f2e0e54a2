/*
 * Cache handler whose copies made through newInstance are also ResettableHandlers, so each copy
 * also drops its state on any event.
 */
package AltaVia;

class ResettableHandler
extends CacheHandler {
    @Override
    protected DuplicateFilter newInstance() {
        return new ResettableHandler();
    }

    @Override
    public void onEvent(int eventType, boolean flag, QueryContext queryContext) {
        // every event clears the handler state
        this.reset();
    }
}
