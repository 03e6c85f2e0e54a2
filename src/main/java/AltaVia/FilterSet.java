package AltaVia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What a query requires of a table's columns: for each column, the values it must equal (column = value conditions
 * of a WHERE, joined by AND).
 */
public class FilterSet {

    private final Map<String, List<String>> values = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

    /** The filters of the query's WHERE; none when the query is null or has no WHERE. */
    public static FilterSet of(AbstractTableState query) {
        FilterSet filters = new FilterSet();
        if (query != null) {
            filters.add(query.getWhere());
        }
        return filters;
    }

    private void add(String column, String value) {
        values.computeIfAbsent(column, c -> new ArrayList<String>()).add(value);
    }

    private void add(MappedExpression condition) {
        if (condition instanceof LogicalExpression && ((LogicalExpression) condition).getOperator() == LogicalOperator.And) {
            add(((LogicalExpression) condition).getLeft());
            add(((LogicalExpression) condition).getRight());
        } else if (condition instanceof Comparison && ((Comparison) condition).getOperator() == ComparisonOperator.EQUAL
                && ((Comparison) condition).getLeft() instanceof ColumnReference && ((Comparison) condition).getRight().getLiteral() != null) {
            Object value = ((Comparison) condition).getRight().getLiteral().getValue();
            add(((ColumnReference) ((Comparison) condition).getLeft()).getName(), value == null ? null : String.valueOf(value));
        }
    }

    /** The values the column must equal, or null when there is no filter on it. */
    public String[] getValues(String column) {
        List<String> list = values.get(column);
        return list == null ? null : list.toArray(new String[0]);
    }
}
