/*
 * Exposes the table kinds the JDBC driver reports as the sys_tabletypes metadata table, with one
 * TABLE_TYPE column.
 */
package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sys_tabletypes: the kinds of table the database has.
 */
class TableTypesTable extends JdbcMetadataTable {

    TableTypesTable() {
        super("sys_tabletypes", false, "TABLE_TYPE");
    }

    @Override
    protected ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
        // The catalog, schema and name filters are ignored, because getTableTypes takes none.
        return md.getTableTypes();
    }
}
