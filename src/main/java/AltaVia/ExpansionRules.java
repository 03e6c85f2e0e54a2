package AltaVia;

/**
 * Which wildcards a column expansion leaves as they are.
 */
final class ExpansionRules {

    private ExpansionRules() {
    }

    /** True when the context keeps the wildcards over the named table. */
    static boolean isExcluded(String tableName, ExpansionContext ctx) {
        return ctx != null && tableName != null && ctx.excludedTables.contains(tableName);
    }
}
