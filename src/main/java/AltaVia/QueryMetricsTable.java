/*
 * Sums the session's statement history into the single row of sys_querymetrics: the statements
 * run, the rows they affected and the milliseconds they took.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * sys_querymetrics: the totals of the statements the session ran.
 */
class QueryMetricsTable extends SystemTable {

    QueryMetricsTable() {
        super("sys_querymetrics");
    }

    @Override
    public void defineColumns() throws Exception {
        columns = new ColumnInfo[] { intColumn(0, "Statements"), intColumn(1, "Rows"), intColumn(2, "Milliseconds") };
        super.defineColumns();
    }

    @Override
    public List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception {
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        long affected = 0, millis = 0;
        for (ColumnProperties statement : session.getHistory()) {
            // History values are text, so parseLong throws on a null or non-numeric value.
            affected += Long.parseLong(statement.get("Rows"));
            millis += Long.parseLong(statement.get("Milliseconds"));
        }
        // An empty history still yields one row of zeros; entries of 3 rows/10 ms and 2 rows/5 ms
        // give 2, 5, 15.
        rows.add(row("Statements", String.valueOf(session.getHistory().size()), "Rows", String.valueOf(affected),
                "Milliseconds", String.valueOf(millis)));
        return rows;
    }
}
