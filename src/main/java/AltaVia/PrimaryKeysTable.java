/*
 * Lists primary key columns for sys_primarykeys from the JDBC driver's metadata, answering
 * JdbcMetadataTable's list call with a catalog, schema and table.
 */
package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sys_primarykeys: the primary key columns of each table.
 */
class PrimaryKeysTable extends JdbcMetadataTable {

    PrimaryKeysTable() {
        super("sys_primarykeys", true, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME");
    }

    @Override
    protected ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
        // Names pass as exact values, because getPrimaryKeys takes no patterns.
        return md.getPrimaryKeys(catalog, schema, name);
    }
}
