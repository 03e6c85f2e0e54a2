/*
 * Serves a one-column system table whose single row holds usage instructions: a header line naming
 * the driver and its build, followed by the text of the instructions.md resource. defineColumns
 * declares the column, and each getRows call rebuilds that row.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class InstructionsTable extends SystemTable {
    public InstructionsTable() {
        super("sys_instructions");
    }

    @Override
    public void defineColumns() throws Exception {
        super.columns = new ColumnInfo[1];
        // A 4000-length string column at index 0; getRows writes the instruction text into this
        // slot.
        super.columns[0] = this.stringColumn(0, "Instruction", 4000);
        super.defineColumns();
    }

    @Override
    public List<ColumnProperties> getRows(Session session, LogLevel level, AbstractTableState table, FilterSet filter) throws Exception {
        Connection2 context = (Connection2)session.getConnection(false);
        ArrayList<ColumnProperties> result = new ArrayList<ColumnProperties>();
        ColumnInfo[] columns = SystemTable.getSelectedColumns(super.columns, null);
        HashMap<String, Integer> columnMap = SystemTable.buildColumnMap(columns);
        String templateContent = null;
        try {
            // Any failure while formatting or reading the resource is rethrown wrapped, with the
            // resource name in the message.
            templateContent = StringUtils.format("Applies to: {0} Driver for {1} build {2}.{3}{4}", new String[]{"Examplesoft", "Dynamics365", "26.0.9770.0", StringUtils.LINE_SEPARATOR, ResourceLoader.getInstance().readResource("instructions.md")});
        }
        catch (Exception ex) {
            throw ExceptionFactory.wrap(ex, "Error reading the resource file : '{0}'", new Object[]{"instructions.md"});
        }
        Vector<String> rowValues = new Vector<String>(columns.length);
        // setSize fills the vector with nulls so that set(0) has a slot to replace; set on an
        // empty vector would throw.
        rowValues.setSize(columns.length);
        rowValues.set(0, templateContent);
        result.add(new PropertyRow(new RowEntry("", new RowValues(false, columnMap, rowValues, null)), true));
        return result;
    }
}
