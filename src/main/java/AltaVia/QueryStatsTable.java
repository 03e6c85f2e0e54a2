/*
 * Serves the session's statement history as the sys_querystats system table, with Statement, Rows
 * and Milliseconds columns, copying the history into a new list on each read.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * sys_querystats: the statements the session ran, oldest first.
 */
class QueryStatsTable extends SystemTable {

    QueryStatsTable() {
        super("sys_querystats");
    }

    @Override
    public void defineColumns() throws Exception {
        columns = new ColumnInfo[] { stringColumn(0, "Statement", 255), intColumn(1, "Rows"), intColumn(2, "Milliseconds") };
        super.defineColumns();
    }

    @Override
    public List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception {
        // A separate list, so a caller that adds or removes rows leaves the session's history as
        // it was.
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        rows.addAll(session.getHistory());
        return rows;
    }
}
