/*
 * Answers every query with one fixed row of product, version and company; the session, filter and
 * table are not read.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * sys_information: the product that serves the connection.
 */
class InformationTable extends SystemTable {

    InformationTable() {
        super("sys_information");
    }

    @Override
    public void defineColumns() throws Exception {
        // Three string columns of up to 255 characters each, at ordinals 0 to 2.
        columns = new ColumnInfo[] { stringColumn(0, "Product", 255), stringColumn(1, "Version", 255), stringColumn(2, "Company", 255) };
        super.defineColumns();
    }

    @Override
    public List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception {
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        // The values are constants, so each query gets the same single row.
        rows.add(row("Product", "Dynamics365", "Version", "26.0.9770.0", "Company", "Examplesoft"));
        return rows;
    }
}
