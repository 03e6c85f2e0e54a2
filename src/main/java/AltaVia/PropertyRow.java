package AltaVia;

import java.util.Map;

/**
 * A row of a system table as the driver hands it on: each column's value, by name.
 */
public class PropertyRow extends ColumnProperties {

    public PropertyRow(RowEntry entry, boolean flag) {
        for (Map.Entry<String, Object> value : entry.values.toMap().entrySet()) {
            set(value.getKey(), value.getValue() == null ? null : String.valueOf(value.getValue()));
        }
        setFlag(flag);
    }
}
