package AltaVia;

import java.util.List;

/**
 * Base of the visitors that replace column wildcards of a SELECT with the columns they stand for.
 */
abstract class BaseColumnExpander {

    /** The expander this one was made from, or null. */
    protected final BaseColumnExpander parent;
    /** Where the errors met on nested statements are collected. */
    protected final List<Exception> errors;

    protected BaseColumnExpander(BaseColumnExpander parent, List<Exception> errors) {
        this.parent = parent;
        this.errors = errors;
    }

    /** Expands the wildcards of the statement, reading table columns from the metadata. */
    public abstract void visit(AbstractTableState s, MetadataProvider md, ExpansionContext ctx) throws Exception;
}
