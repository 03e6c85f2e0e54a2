package AltaVia;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The values of a row, one per column, with the position of each column by name.
 */
public class RowValues {

    private final HashMap<String, Integer> columns;
    private final Vector values;

    /**
     * @param modified whether the row was changed (not kept: these rows are read only)
     * @param columns  the position of each column, by name
     * @param values   the values, by position
     * @param source   what the row was read from (not kept)
     */
    public RowValues(boolean modified, HashMap columns, Vector values, Object source) {
        this.columns = columns;
        this.values = values;
    }

    /** Each column's name with its value. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new java.util.LinkedHashMap<String, Object>();
        for (Map.Entry<String, Integer> c : columns.entrySet()) {
            map.put(c.getKey(), c.getValue() < values.size() ? values.get(c.getValue()) : null);
        }
        return map;
    }
}
