package AltaVia;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tables, columns and indexes read from a database through JDBC. The database is the connection's URL property
 * (with its User and Password, when set), opened on first use.
 */
public class JdbcMetadataProvider extends MetadataProvider {

    private final Connection2 connection;
    private java.sql.Connection jdbc;
    private String catalog;

    public JdbcMetadataProvider(Connection2 connection) {
        this.connection = connection;
        this.catalog = connection.getCatalog();
    }

    /** The JDBC metadata of the database, opened on first use. */
    public DatabaseMetaData getDatabaseMetaData() throws SQLException {
        if (jdbc == null || jdbc.isClosed()) {
            jdbc = DriverManager.getConnection(connection.getProperty("URL"), connection.getProperty("User"),
                    connection.getProperty("Password"));
        }
        return jdbc.getMetaData();
    }

    @Override
    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    @Override
    public String[] listTables(String catalog) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ResultSet rs = getDatabaseMetaData().getTables(catalog != null ? catalog : this.catalog, null, "%", new String[] { "TABLE", "VIEW" })) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        return names.toArray(new String[0]);
    }

    /** The columns in table order; the primary key columns are marked as keys. */
    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String name) throws Exception {
        DatabaseMetaData md = getDatabaseMetaData();
        Set<String> keys = new HashSet<String>();
        try (ResultSet rs = md.getPrimaryKeys(catalog, schema, name)) {
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME"));
            }
        }
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        try (ResultSet rs = md.getColumns(catalog, schema, name, "%")) {
            while (rs.next()) {
                String column = rs.getString("COLUMN_NAME");
                int size = rs.getInt("COLUMN_SIZE");
                columns.add(new ColumnInfo(rs.getInt("ORDINAL_POSITION"), rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"),
                        rs.getString("TABLE_NAME"), column, rs.getInt("DATA_TYPE"), 0, size, size, rs.getInt("DECIMAL_DIGITS"),
                        false, true, true, rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, false,
                        keys.contains(column), "YES".equals(rs.getString("IS_AUTOINCREMENT")), rs.getString("REMARKS"),
                        rs.getString("COLUMN_DEF"), null));
            }
        }
        return columns.toArray(new ColumnInfo[0]);
    }

    /** The names of the indexes of the table; of every table of the schema (the connection's when null) when name is null. */
    public IndexEntry[] getIndexes(String catalog, String schema, String name) throws Exception {
        Set<String> names = new LinkedHashSet<String>();
        for (String[] table : tables(catalog, schema, name)) {
            try (ResultSet rs = getDatabaseMetaData().getIndexInfo(table[0], table[1], table[2], false, false)) {
                while (rs.next()) {
                    if (rs.getString("INDEX_NAME") != null) {
                        names.add(rs.getString("INDEX_NAME"));
                    }
                }
            }
        }
        List<IndexEntry> indexes = new ArrayList<IndexEntry>();
        for (String index : names) {
            indexes.add(new IndexEntry(index));
        }
        return indexes.toArray(new IndexEntry[0]);
    }

    /**
     * The columns of the index (of a table of the schema, the connection's when null), in index order; each has the
     * index's CREATE INDEX text as its IndexDefinition property.
     */
    public ColumnInfo[] getIndexColumns(String catalog, String schema, String index) throws Exception {
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        for (String[] table : tables(catalog, schema, null)) {
            List<String> names = new ArrayList<String>();
            boolean unique = false;
            try (ResultSet rs = getDatabaseMetaData().getIndexInfo(table[0], table[1], table[2], false, false)) {
                while (rs.next()) {
                    if (index.equals(rs.getString("INDEX_NAME"))) {
                        names.add(rs.getString("COLUMN_NAME"));
                        unique = !rs.getBoolean("NON_UNIQUE");
                    }
                }
            }
            if (names.isEmpty()) {
                continue;
            }
            String definition = "CREATE " + (unique ? "UNIQUE " : "") + "INDEX \"" + index + "\" ON \"" + table[2] + "\" (\""
                    + String.join("\", \"", names) + "\")";
            for (String name : names) {
                for (ColumnInfo c : getColumns(table[0], table[1], table[2])) {
                    if (c.getName().equals(name)) {
                        columns.add(new ColumnInfo(c.getOrdinal(), c.getCatalog(), c.getSchema(), c.getTableName(), c.getName(),
                                c.getDataType(), 0, c.getPrecision(), c.getColumnSize(), c.getScale(), false, true, true,
                                c.isNullable(), false, c.isKey(), c.isAutoIncrement(), c.getDescription(), c.getDefaultValue(),
                                java.util.Arrays.asList("IndexDefinition", definition)));
                    }
                }
            }
        }
        return columns.toArray(new ColumnInfo[0]);
    }

    /** Catalog, schema and name of the table, or of every table of the schema (the connection's when null) when name is null. */
    private List<String[]> tables(String catalog, String schema, String name) throws SQLException {
        List<String[]> tables = new ArrayList<String[]>();
        if (name != null) {
            tables.add(new String[] { catalog, schema, name });
            return tables;
        }
        try (ResultSet rs = getDatabaseMetaData().getTables(catalog, schema != null ? schema : connection.getSchema(), "%", new String[] { "TABLE" })) {
            while (rs.next()) {
                tables.add(new String[] { rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME") });
            }
        }
        return tables;
    }

    /** The table as the database names it, or null when it has no such table. */
    @Override
    public TableName getTable(TableName name, boolean forceRefresh) throws Exception {
        try (ResultSet rs = getDatabaseMetaData().getTables(name.getCatalog(), name.getSchema(), name.getName(), null)) {
            return rs.next() ? TableName.builder(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"))
                    .setAlias(name.getAlias()).build() : null;
        }
    }

    @Override
    public boolean isConnected() {
        try {
            return jdbc != null && !jdbc.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /** Every table of the database is read directly. */
    @Override
    public boolean isSupported(String table, AbstractTableState queryText) throws Exception {
        return exists(table);
    }

    /** Tables can be written, views cannot. */
    @Override
    public boolean isModifiable(String table, AbstractTableState queryText) throws Exception {
        try (ResultSet rs = getDatabaseMetaData().getTables(catalog, null, table, new String[] { "TABLE" })) {
            return rs.next();
        }
    }

    @Override
    public boolean exists(String table) throws Exception {
        try (ResultSet rs = getDatabaseMetaData().getTables(catalog, null, table, null)) {
            return rs.next();
        }
    }
}
