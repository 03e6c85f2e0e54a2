package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * sys_identity: the identity of the row last inserted into a temporary table; no row before one is.
 */
class IdentityTable extends SystemTable {

    IdentityTable() {
        super("sys_identity");
    }

    @Override
    public void defineColumns() throws Exception {
        columns = new ColumnInfo[] { stringColumn(0, "Identity", 255) };
        super.defineColumns();
    }

    @Override
    public List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception {
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        if (session.getLastIdentity() != null) {
            rows.add(row("Identity", String.valueOf(session.getLastIdentity())));
        }
        return rows;
    }
}
