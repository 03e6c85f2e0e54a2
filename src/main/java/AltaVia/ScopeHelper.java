package AltaVia;

/**
 * The table of the SELECT that a rewriter is working on, for the conditions that name its columns without a table.
 */
final class ScopeHelper {

    private static final ThreadLocal<TableName> CURRENT_TABLE = new ThreadLocal<TableName>();

    private ScopeHelper() {
    }

    /** The table of the SELECT being rewritten on this thread, or null. */
    static TableName getCurrentTable() {
        return CURRENT_TABLE.get();
    }

    static void setCurrentTable(TableName table) {
        CURRENT_TABLE.set(table);
    }
}
