/*
 * Exposes the database's functions as a metadata table, read through the JDBC driver's
 * getFunctions.
 */
package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sys_functions: the functions of the database.
 */
class FunctionsTable extends JdbcMetadataTable {

    FunctionsTable() {
        super("sys_functions", false, "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE");
    }

    @Override
    protected ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
        // getFunctions takes schema and function name as search patterns, so both pass through
        // pattern(); the catalog goes as given.
        return md.getFunctions(catalog, pattern(schema), pattern(name));
    }
}
