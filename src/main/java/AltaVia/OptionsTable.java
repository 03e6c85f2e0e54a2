/*
 * defineColumns sets two string columns of 255 and 2000 characters, and getRows turns each piece
 * of the connection's Other property into one Name/Value row.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * sys_options: the hidden options of the connection, given in its Other property as name=value pairs separated by ;.
 */
class OptionsTable extends SystemTable {

    OptionsTable() {
        super("sys_options");
    }

    @Override
    public void defineColumns() throws Exception {
        columns = new ColumnInfo[] { stringColumn(0, "Name", 255), stringColumn(1, "Value", 2000) };
        super.defineColumns();
    }

    @Override
    public List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception {
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        for (String option : StringUtils.split(context.getProperty("Other"), ";", true, true)) {
            int eq = option.indexOf('=');
            // The value is everything after the first '=', so "a=b=c" gives Name a and Value b=c;
            // a piece without '=' becomes the Name with an empty Value.
            rows.add(row("Name", eq < 0 ? option : option.substring(0, eq).trim(), "Value", eq < 0 ? "" : option.substring(eq + 1).trim()));
        }
        return rows;
    }
}
