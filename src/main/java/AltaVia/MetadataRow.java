package AltaVia;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rows of a JDBC result (a DatabaseMetaData listing or a query), read by column name. A column the result
 * lacks reads as the default (null, 0, false), so one reader serves drivers that leave optional columns out.
 */
public class MetadataRow {
    private final ResultSet rs;

    public MetadataRow(ResultSet rs) {
        this.rs = rs;
    }

    public boolean next() throws SQLException {
        return rs.next();
    }

    public String getString(String column) throws SQLException {
        return getStringOrDefault(column, null);
    }

    /** The column's text, or the default when the result has no such column or its value is null. */
    public String getStringOrDefault(String column, String defaultValue) throws SQLException {
        Object value = value(column);
        return value == null ? defaultValue : value.toString();
    }

    public int getInt(String column) throws SQLException {
        return getIntOrDefault(column, 0);
    }

    /** The column's number, or the default when the result has no such column or its value is null. */
    public int getIntOrDefault(String column, int defaultValue) throws SQLException {
        Object value = value(column);
        return value instanceof Number ? ((Number) value).intValue() : value == null ? defaultValue : Integer.parseInt(value.toString().trim());
    }

    public short getShort(String column) throws SQLException {
        return (short) getInt(column);
    }

    /** True for a true value or the text YES, TRUE or 1 (JDBC's IS_AUTOINCREMENT and IS_GENERATEDCOLUMN). */
    public boolean getBoolean(String column) throws SQLException {
        Object value = value(column);
        return value instanceof Boolean ? (Boolean) value : value != null && StringUtils.parseBoolean(value.toString(), false);
    }

    /** Closes the result and its statement. */
    public void close() throws SQLException {
        java.sql.Statement statement = rs.getStatement();
        rs.close();
        if (statement != null) {
            statement.close();
        }
    }

    private Object value(String column) throws SQLException {
        java.sql.ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            if (meta.getColumnLabel(i).equalsIgnoreCase(column)) {
                return rs.getObject(i);
            }
        }
        return null;
    }
}
