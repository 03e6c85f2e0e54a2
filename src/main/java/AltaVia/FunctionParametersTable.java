/*
 * Exposes function parameters as a metadata table: list asks the JDBC driver's getFunctionColumns,
 * passing the catalog as given and schema and name through pattern().
 */
package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sys_functionparameters: the parameters of the functions.
 */
class FunctionParametersTable extends JdbcMetadataTable {

    FunctionParametersTable() {
        super("sys_functionparameters", false, "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE",
                "TYPE_NAME");
    }

    @Override
    protected ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
        // The column pattern "%" matches every parameter of each function found.
        return md.getFunctionColumns(catalog, pattern(schema), pattern(name), "%");
    }
}
