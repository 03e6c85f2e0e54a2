/*
 * Lists, as the sys_connection_hierarchy system table, each property in the jdbc property
 * catalogue that has a non-empty value at index 12, as a row of Name and Hierarchy.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * sys_connection_hierarchy: the connection properties that sit under another, with their place in the hierarchy.
 */
class ConnectionHierarchyTable extends SystemTable {

    ConnectionHierarchyTable() {
        super("sys_connection_hierarchy");
    }

    @Override
    public void defineColumns() throws Exception {
        columns = new ColumnInfo[] { stringColumn(0, "Name", 255), stringColumn(1, "Hierarchy", 255) };
        super.defineColumns();
    }

    @Override
    public List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception {
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        // A null reader yields an empty table; a property whose value at index 12 is empty is
        // skipped.
        PropertyReader reader = PropertyCatalog.open("jdbc");
        while (reader != null && reader.next()) {
            if (!reader.get(12).isEmpty()) {
                rows.add(row("Name", reader.get(0), "Hierarchy", reader.get(12)));
            }
        }
        return rows;
    }
}
