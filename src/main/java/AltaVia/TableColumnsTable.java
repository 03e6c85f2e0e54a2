/*
 * Lists table and view columns through the JDBC driver's DatabaseMetaData.getColumns, handing the
 * superclass thirteen standard result column names.
 */
package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sys_tablecolumns: the columns of the tables and views.
 */
class TableColumnsTable extends JdbcMetadataTable {

    TableColumnsTable() {
        super("sys_tablecolumns", false, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
                "DECIMAL_DIGITS", "IS_NULLABLE", "COLUMN_DEF", "ORDINAL_POSITION", "IS_AUTOINCREMENT", "REMARKS");
    }

    @Override
    protected ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
        // The column pattern % matches any name, so every column of each table matching the schema
        // and name patterns comes back.
        return md.getColumns(catalog, pattern(schema), pattern(name), "%");
    }
}
