/*
 * Fills sys_auth_schemes from the jdbc property catalog with one Name row for each scheme listed
 * in the AuthScheme property's comma-separated values.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * sys_auth_schemes: the values the AuthScheme connection property takes.
 */
class AuthSchemesTable extends SystemTable {

    AuthSchemesTable() {
        super("sys_auth_schemes");
    }

    @Override
    public void defineColumns() throws Exception {
        columns = new ColumnInfo[] { stringColumn(0, "Name", 255) };
        super.defineColumns();
    }

    @Override
    public List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception {
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        PropertyReader reader = PropertyCatalog.open("jdbc");
        // When the catalog opens no reader, the table has no rows.
        while (reader != null && reader.next()) {
            // The property name is matched case-insensitively, and field 4 holds the list of
            // schemes.
            if (reader.get(0).equalsIgnoreCase("AuthScheme")) {
                for (String scheme : StringUtils.split(reader.get(4), ",", true, true)) {
                    rows.add(row("Name", scheme));
                }
            }
        }
        return rows;
    }
}
