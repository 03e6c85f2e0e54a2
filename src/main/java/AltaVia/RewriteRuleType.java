package AltaVia;

/**
 * The rewrite rules a SELECT goes through before it is pushed down.
 */
public enum RewriteRuleType {
    /** Copies the WHERE criteria on one table of a join into the SELECT of that table. */
    CriteriaInJoin,
    /** Names the derived tables that have no alias. */
    AppendNestedQueryTableName
}
