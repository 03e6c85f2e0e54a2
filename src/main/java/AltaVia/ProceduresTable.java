/*
 * Lists stored procedures for sys_procedures from the JDBC driver's metadata, answering
 * JdbcMetadataTable's list call with catalog, schema and name.
 */
package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sys_procedures: the stored procedures of the database.
 */
class ProceduresTable extends JdbcMetadataTable {

    ProceduresTable() {
        super("sys_procedures", false, "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "REMARKS", "PROCEDURE_TYPE");
    }

    @Override
    protected ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
        // getProcedures reads schema and name as LIKE patterns, which is where the pattern()
        // results go.
        return md.getProcedures(catalog, pattern(schema), pattern(name));
    }
}
