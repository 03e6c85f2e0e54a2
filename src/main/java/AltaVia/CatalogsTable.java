/*
 * Lists the database's catalogs as the sys_catalogs table, taking its rows from the JDBC metadata
 * call getCatalogs.
 */
package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sys_catalogs: the catalogs of the database.
 */
class CatalogsTable extends JdbcMetadataTable {

    CatalogsTable() {
        super("sys_catalogs", false, "TABLE_CAT");
    }

    @Override
    protected ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
        // The catalog, schema and name arguments are not passed on, so every catalog is returned.
        return md.getCatalogs();
    }
}
