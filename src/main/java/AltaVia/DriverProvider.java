package AltaVia;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Properties;

/**
 * The SQL dialect of a JDBC driver, found by the driver's class name: how it quotes names, the statement that merges
 * one table's rows into another, how values are bound and how a parsed query is written. This one writes standard
 * SQL; the dialect of a driver that differs extends it.
 */
public class DriverProvider {
    private final String driverClassName;
    /** The provider's rewriter, applied when a parsed query is written; null writes the query as parsed. */
    protected SqlTransformer dialect;

    public DriverProvider(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    /**
     * The dialect of a driver class: MySQL's for the MySQL family (MariaDB, MySQL, SingleStore), else the standard
     * one. A null class name stands for the driver DriverManager finds for the URL.
     */
    public static DriverProvider forClassName(String className) {
        for (String family : new String[] { "mariadb", "mysql", "singlestore" }) {
            if (StringUtils.contains(className, family, true)) {
                return new MySqlDialect(className);
            }
        }
        return new DriverProvider(className);
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDialect(SqlTransformer dialect) {
        this.dialect = dialect;
    }

    /** How a name is quoted: %s between the quotes. */
    public String getQuoteFormat() {
        return "\"%s\"";
    }

    public char getQuoteChar() {
        return getQuoteFormat().charAt(0);
    }

    /** The name quoted, its closing quote doubled. */
    public String quoteIdentifier(String name) {
        String format = getQuoteFormat();
        String close = String.valueOf(format.charAt(format.length() - 1));
        return String.format(format, name.replace(close, close + close));
    }

    /**
     * MERGE INTO tableName USING sourceName ON the key columns (indexes into columns): matched rows get the other
     * columns' values, the others are inserted.
     */
    public String buildMergeStatement(String tableName, String sourceName, List<String> columns, int[] keyIndexes) throws Exception {
        StringBuilder on = new StringBuilder(), set = new StringBuilder(), names = new StringBuilder(), values = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            String name = quoteIdentifier(columns.get(i));
            boolean key = false;
            for (int k : keyIndexes) {
                key |= k == i;
            }
            if (key) {
                on.append(on.length() > 0 ? " AND " : "").append("A.").append(name).append("=B.").append(name);
            } else {
                set.append(set.length() > 0 ? "," : "").append(name).append("=B.").append(name);
            }
            names.append(i > 0 ? "," : "").append(name);
            values.append(i > 0 ? "," : "").append("B.").append(name);
        }
        return "MERGE INTO " + tableName + " A USING " + sourceName + " B ON (" + on + ")" + (set.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + set : "")
                + " WHEN NOT MATCHED THEN INSERT (" + names + ") VALUES (" + values + ")";
    }

    /** The SQL text of the query: its text, or its parsed statement written out. */
    public String generate(QueryText query) throws Exception {
        if (query.getText() != null) {
            return query.getText();
        }
        SqlFormatter formatter = SqlFormatter.create(new FormatterContext(dialect));
        formatter.setDialect(dialect);
        return formatter.format(query.getStatement());
    }

    /** The value as it is bound to a parameter of the type: a time as a JDBC TIME, a boolean as 1 or 0 for a number type. */
    public Object convertValue(Object value, int sqlType) throws SQLException {
        if (value instanceof ZonedTime) {
            return ((ZonedTime) value).toTime();
        }
        if (value instanceof Boolean && (sqlType == Types.INTEGER || sqlType == Types.SMALLINT || sqlType == Types.TINYINT || sqlType == Types.BIGINT)) {
            return (Boolean) value ? 1 : 0;
        }
        return value;
    }

    /** Opens a connection to the URL, with the driver class loaded first when there is one. */
    public Connection connect(String url, Properties info) throws Exception {
        if (driverClassName != null) {
            try {
                Class.forName(driverClassName);
            } catch (ClassNotFoundException e) {
                throw new MetadataException(driverClassName, Messages.format("The driver class {0} could not be loaded.", driverClassName), e);
            }
        }
        return DriverManager.getConnection(url, info);
    }
}
