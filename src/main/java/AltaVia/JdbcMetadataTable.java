package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A system table whose rows are a JDBC metadata listing of the connection's database, its columns named as JDBC
 * names them. The query's filters on the first three columns (catalog, schema, name) narrow the listing; a listing
 * made per table is made for each table of the catalog and schema when the query names no table.
 */
abstract class JdbcMetadataTable extends SystemTable {

    private final boolean perTable;
    private final String[] names;

    protected JdbcMetadataTable(String name, boolean perTable, String... columnNames) {
        super(name);
        this.perTable = perTable;
        this.names = columnNames;
    }

    /** The listing for the catalog, schema and name (each null when the query gives none). */
    protected abstract ResultSet list(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException;

    @Override
    public void defineColumns() throws Exception {
        columns = new ColumnInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            columns[i] = stringColumn(i, names[i], 2000);
        }
        super.defineColumns();
    }

    @Override
    public List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception {
        String[] query = new String[3];
        for (int i = 0; i < query.length && i < names.length; i++) {
            query[i] = getFilterValue(table, names[i], filter);
        }
        DatabaseMetaData md = context.getMetadata().getDatabaseMetaData();
        List<String[]> targets = new ArrayList<String[]>();
        if (perTable && query[2] == null) {
            try (ResultSet rs = md.getTables(query[0], query[1], "%", new String[] { "TABLE" })) {
                while (rs.next()) {
                    targets.add(new String[] { rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME") });
                }
            }
        } else {
            targets.add(query);
        }
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        for (String[] target : targets) {
            try (ResultSet rs = list(md, target[0], target[1], target[2])) {
                Set<String> present = new HashSet<String>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    present.add(rs.getMetaData().getColumnLabel(i).toUpperCase());
                }
                while (rs.next()) {
                    ColumnProperties row = RowFactory.newRow();
                    for (String name : names) {
                        row.set(name, present.contains(name) ? rs.getString(name) : null);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The pattern that matches the name, or every name when it is null. */
    protected static String pattern(String name) {
        return name == null ? "%" : name;
    }
}
