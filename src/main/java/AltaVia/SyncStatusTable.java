/*
 * Builds one row for each table name the session reports, giving that name and the table's current
 * size, under a text name column and an integer count column.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * sys_syncstatus: the temporary tables the session holds in memory and their row counts.
 */
class SyncStatusTable extends SystemTable {

    SyncStatusTable() {
        super("sys_syncstatus");
    }

    @Override
    public void defineColumns() throws Exception {
        // Positions are zero-based here; column() stores position + 1, so TableName has ordinal 1
        // and RowCount ordinal 2.
        columns = new ColumnInfo[] { stringColumn(0, "TableName", 255), intColumn(1, "RowCount") };
        super.defineColumns();
    }

    @Override
    public List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception {
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        for (String name : session.getTableNames()) {
            // The count is stored as text, the way row() stores every value.
            rows.add(row("TableName", name, "RowCount", String.valueOf(session.getTable(name).size())));
        }
        return rows;
    }
}
