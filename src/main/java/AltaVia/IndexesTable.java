/*
 * Lists index columns through JDBC getIndexInfo; when the query names no table, the listing runs
 * once for each table of the filtered catalog and schema.
 */
package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sys_indexes: the index columns of each table.
 */
class IndexesTable extends JdbcMetadataTable {

    IndexesTable() {
        super("sys_indexes", true, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "INDEX_NAME", "NON_UNIQUE", "COLUMN_NAME", "ORDINAL_POSITION",
                "ASC_OR_DESC");
    }

    @Override
    protected ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
        // Passing false, false asks for every index, not only unique ones, with exact data.
        return md.getIndexInfo(catalog, schema, name, false, false);
    }
}
