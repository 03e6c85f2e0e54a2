/*
 * Lists the driver's tables and views as the sys_tables metadata table, with five columns per row.
 */
package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sys_tables: the tables and views of the database.
 */
class TablesTable extends JdbcMetadataTable {

    TablesTable() {
        super("sys_tables", false, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS");
    }

    @Override
    protected ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
        // Schema and name go through pattern() before the driver call, and the null types array
        // asks for tables of every type.
        return md.getTables(catalog, pattern(schema), pattern(name), null);
    }
}
