package AltaVia;

/**
 * Helpers over the nodes of a SELECT.
 */
final class QueryUtils {

    private QueryUtils() {
    }

    /** Adds to out the items of in that the filter chooses (accept gives 0). */
    static <E> void filter(NodeList<E> in, NodeList<E> out, ExpressionFilter<E> filter) {
        for (E e : in) {
            if (filter.accept(e) == 0) {
                out.add(e);
            }
        }
    }

    /** The tables the statement reads that the filter accepts: the joined tables of a join, else its table. */
    static NodeList<TableName> collectTables(AbstractTableState statement, TableFilter filter) {
        NodeList<TableName> tables = new NodeList<TableName>();
        if (statement instanceof JoinNode) {
            tables.addAll(((JoinNode) statement).getTables());
        } else if (statement.getTable() != null) {
            tables.add(statement.getTable());
        }
        tables.removeIf(t -> !filter.accept(t));
        return tables;
    }
}
