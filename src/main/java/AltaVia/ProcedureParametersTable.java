/*
 * Lists stored procedure parameters for sys_procedureparameters from the JDBC driver's metadata,
 * answering JdbcMetadataTable's list call.
 */
package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sys_procedureparameters: the parameters of the stored procedures.
 */
class ProcedureParametersTable extends JdbcMetadataTable {

    ProcedureParametersTable() {
        super("sys_procedureparameters", false, "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE",
                "TYPE_NAME");
    }

    @Override
    protected ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
        // The final "%" pattern matches every parameter name, so each parameter of the matched
        // procedures is returned.
        return md.getProcedureColumns(catalog, pattern(schema), pattern(name), "%");
    }
}
