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
    private String driverClassName;
    /** The provider's rewriter, applied when a parsed query is written; null writes the query as parsed. */
    protected SqlTransformer dialect;
    /** True when a value out of the database's range is bound as NULL instead of refused (the LenientConversion property). */
    private boolean lenientConversion;

    public DriverProvider(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    /** A dialect whose subclass names its driver class (setDriverClassName). */
    public DriverProvider() {
        this(null);
    }

    /**
     * The dialect of a driver class: MySQL's for the MySQL family (MariaDB, MySQL, SingleStore), else the standard
     * one. A null class name stands for the driver DriverManager finds for the URL.
     */
    public static DriverProvider forClassName(String className) {
        for (DriverProvider known : new DriverProvider[] { new SqlServerDialect(), new SqlJdbcDriver(), new OdbcDialect(), new DatabricksDialect(),
                new Db2Provider(), new MariaDbDriverInfo(), new PostgreSqlDriverInfo(), new RedshiftDriverInfo() }) {
            if (known.getDriverClassName().equalsIgnoreCase(className)) {
                return known.createInstance();
            }
        }
        for (String family : new String[] { "mariadb", "mysql", "singlestore" }) {
            if (StringUtils.contains(className, family, true)) {
                return new MySqlDialect(className);
            }
        }
        return className == null ? new DriverProvider(null) : new QuotedIdentifierDialect(className);
    }

    /** A new dialect of the same kind, for another connection. */
    public DriverProvider createInstance() {
        return new DriverProvider(driverClassName);
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public boolean isLenientConversion() {
        return lenientConversion;
    }

    public void setLenientConversion(boolean lenientConversion) {
        this.lenientConversion = lenientConversion;
    }

    /** How the dialect names SQL types; null when it has no mapping of its own. */
    public TypeMapping getTypeMapping() {
        return null;
    }

    /** The settings a dialect's standard type mapping is configured from: native type names with their java.sql.Types codes. */
    public Properties getTypeSettings() {
        return new Properties();
    }

    /** The defaults of the driver's connection properties; null when it has none of its own. */
    public DriverDefaults getDefaults() {
        return null;
    }

    /** The version of the SQL the dialect writes; null when not known. */
    public String getVersion() throws Exception {
        return null;
    }

    /** True when the database compares identifiers with case. */
    public boolean isCaseSensitive() {
        return true;
    }

    public boolean supportsRowNumber() {
        return false;
    }

    public boolean supportsBooleanLiterals() {
        return true;
    }

    public boolean supportsLimit() {
        return true;
    }

    /** True when a row limit is written as SELECT TOP n (when the dialect has no LIMIT). */
    public boolean supportsTop() {
        return false;
    }

    public boolean supportsOffset() {
        return true;
    }

    public boolean supportsAggregateGrouping() {
        return false;
    }

    public boolean supportsSelectAll() {
        return true;
    }

    /** True when the columns of a result are described from the tables' metadata rather than from the result. */
    public boolean usesMetadataColumns() {
        return false;
    }

    /** The java.sql.Types code values of a type are bound as. */
    public int mapSqlType(int sqlType) {
        return sqlType;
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
        return String.format(format, IdentifierEscaper.escape(name, format.substring(0, 1), format.substring(format.length() - 1)));
    }

    public String quoteColumn(String name) {
        return quoteIdentifier(name);
    }

    /** How the names and values of a query are written in the dialect (its quotes, its rewriter). */
    public FormatterContext getQueryHelper() {
        return new FormatterContext(dialect, this);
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

    /** The SQL text of the query: its text, or its parsed statement written out (rewriteSelect). */
    public String generate(QueryText query) throws Exception {
        if (query.getText() != null) {
            return query.getText();
        }
        return rewriteSelect(query);
    }

    /** The parsed statement written in the dialect's SQL, with its rewriter applied. */
    public String rewriteSelect(QueryText query) throws Exception {
        return SqlFormatter.create(getQueryHelper()).translate(query.getNode());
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
