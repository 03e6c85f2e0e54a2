package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sys_foreignkeys: the foreign key columns of each table and the columns they refer to.
 */
class ForeignKeysTable extends JdbcMetadataTable {

    ForeignKeysTable() {
        super("sys_foreignkeys", true, "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "PKTABLE_NAME", "PKCOLUMN_NAME",
                "KEY_SEQ", "FK_NAME");
    }

    @Override
    protected ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
        return md.getImportedKeys(catalog, schema, name);
    }
}
