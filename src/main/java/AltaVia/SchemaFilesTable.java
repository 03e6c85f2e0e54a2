/*
 * Lists each plain file in the folder named by the connection's Location property as a
 * sys_schema_files row, with its name and size. defineColumns sets the two columns before the base
 * class's step, and getRows reads the folder again on every call.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * sys_schema_files: the schema files in the folder of the connection's Location property.
 */
class SchemaFilesTable extends SystemTable {

    SchemaFilesTable() {
        super("sys_schema_files");
    }

    @Override
    public void defineColumns() throws Exception {
        columns = new ColumnInfo[] { stringColumn(0, "Name", 255), intColumn(1, "Size") };
        super.defineColumns();
    }

    @Override
    public List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception {
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        String location = context.getProperty("Location");
        // A missing Location, or a path that is not a readable folder (listFiles gives null),
        // leaves the table empty rather than failing.
        java.io.File[] files = location == null ? null : new java.io.File(location).listFiles(java.io.File::isFile);
        if (files != null) {
            // Files of one folder sort by name, so rows come in name order.
            java.util.Arrays.sort(files);
            for (java.io.File file : files) {
                rows.add(row("Name", file.getName(), "Size", String.valueOf(file.length())));
            }
        }
        return rows;
    }
}
