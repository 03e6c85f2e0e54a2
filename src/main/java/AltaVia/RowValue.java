package AltaVia;

import java.util.Arrays;

/**
 * A row of the in-memory evaluator: column names, their values and the names of the key columns.
 */
public class RowValue {

    private final String[] columns;
    private final Object[] values;
    private final String[] keyColumns;

    /**
     * @param values the values in column order; null for a NULL row (the missing side of an outer join).
     * @param keyColumns the columns that identify the row; null or empty when the whole row does.
     */
    public RowValue(String[] columns, Object[] values, String[] keyColumns) {
        this.columns = columns;
        this.values = values;
        this.keyColumns = keyColumns;
    }

    public boolean isNull() {
        return values == null;
    }

    public String[] getColumns() {
        return columns;
    }

    public String[] getKeyColumns() {
        return keyColumns;
    }

    /** The index of the column among the columns, ignoring case; -1 when it is not there. */
    public static int indexOf(String[] columns, String column) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equalsIgnoreCase(column)) {
                return i;
            }
        }
        return -1;
    }

    /** The value at the index; null in a NULL row. */
    public Object get(int index) {
        return values == null ? null : values[index];
    }

    /** The row's values as a list that is equal for equal values. */
    public Object getKey() {
        return values == null ? null : Arrays.asList(values);
    }
}
