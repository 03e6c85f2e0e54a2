package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sys_keycolumns: the columns of the unique keys (unique indexes) of each table.
 */
class KeyColumnsTable extends JdbcMetadataTable {

    KeyColumnsTable() {
        super("sys_keycolumns", true, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "INDEX_NAME", "COLUMN_NAME", "ORDINAL_POSITION");
    }

    @Override
    protected ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
        return md.getIndexInfo(catalog, schema, name, true, false);
    }
}
