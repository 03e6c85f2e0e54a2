/*
 * Lists the database's schemas as sys_schemas rows, asking JDBC's getSchemas for the catalog and
 * for schemas matching the schema name made into a pattern.
 */
package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sys_schemas: the schemas of the database.
 */
class SchemasTable extends JdbcMetadataTable {

    SchemasTable() {
        super("sys_schemas", false, "TABLE_CATALOG", "TABLE_SCHEM");
    }

    @Override
    protected ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
        return md.getSchemas(catalog, pattern(schema));
    }
}
