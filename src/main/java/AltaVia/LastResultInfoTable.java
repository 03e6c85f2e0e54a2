/*
 * Lists the connection's last result cell by cell: getRows walks the result table's writer and
 * emits one row per cell, with its 1-based row number, its column name and its value.
 * defineColumns sets the three columns before the base class handles them.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * sys_lastresultinfo: the values of the connection's last result, a row per value.
 */
class LastResultInfoTable extends SystemTable {

    LastResultInfoTable() {
        super("sys_lastresultinfo");
    }

    @Override
    public void defineColumns() throws Exception {
        columns = new ColumnInfo[] { intColumn(0, "RowNumber"), stringColumn(1, "ColumnName", 255), stringColumn(2, "Value", 4000) };
        super.defineColumns();
    }

    @Override
    public List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception {
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        RowWriter result = session.getConnection(false).getResultTable().getWriter();
        for (int r = 0; r < result.rows.size(); r++) {
            // Stops at the shorter of the column list and the row, so a 2-value row under 3
            // columns gives 2 rows.
            for (int c = 0; c < result.columns.size() && c < result.rows.get(r).size(); c++) {
                rows.add(row("RowNumber", String.valueOf(r + 1), "ColumnName", result.columns.get(c).getName(), "Value", result.rows.get(r).get(c)));
            }
        }
        return rows;
    }
}
