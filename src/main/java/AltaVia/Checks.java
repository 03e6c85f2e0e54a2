package AltaVia;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static checks and parsers the providers share: assertions, connection strings, URL queries, custom
 * headers and type codes.
 */
public final class Checks
{
    private Checks()
    {
    }

    /** Fails with an IllegalStateException when <code>condition</code> does not hold. */
    public static void require(boolean condition)
    {
        require(condition, "A required condition does not hold.");
    }

    public static void require(boolean condition, String message)
    {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /** True for the whole-number types: Byte, Short, Integer, Long and BigInteger. */
    public static boolean isInteger(Object value)
    {
        return value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long
                || value instanceof java.math.BigInteger;
    }

    /** True when the writer can take rows: it was handed a connection. */
    public static boolean isValid(MetadataTableWriter writer)
    {
        return writer != null && writer.getObject("connection") != null;
    }

    /** The options an HTTP request of the writer's operation is made with: the settings of its connection. */
    public static ConnectionSettings getHttpOptions(MetadataTableWriter writer)
    {
        return writer.getSettings();
    }

    /** A request with the connection's options. */
    public static HttpRequest createRequest(Connection2 connection)
    {
        return new HttpRequest(null, connection);
    }

    /**
     * The table of that name in the connection's Dynamics 365 table listing (Dynamics365Config.fetchTables); the
     * catalog and schema are the connection's. A table may also be named by its entity set (other:entitysetname),
     * as OData URLs name it. Null when there is none, unless <code>required</code>.
     */
    public static EntityMetadata findTable(Connection2 connection, String catalog, String schema, String name,
            boolean ignoreCase, boolean required) throws MetadataException
    {
        MetadataTableWriter writer = new MetadataTableWriter(java.util.Map.of("connection", connection));
        new Dynamics365Config(writer).fetchTables();
        for (String attribute : new String[] { "TableName", "other:entitysetname" }) {
            for (ColumnProperties table : writer.getRows()) {
                String tableName = table.get(attribute);
                if (ignoreCase ? StringUtils.equalsIgnoreCase(tableName, name) : StringUtils.isEqual(tableName, name)) {
                    return new EntityMetadata(connection, table);
                }
            }
        }
        if (required) {
            throw ExceptionFactory.create("The table [{0}] does not exist.", name);
        }
        return null;
    }

    /** The table of that name (in any case when <code>ignoreCase</code>) in the connection's table listing; one there must be. */
    public static EntityMetadata findTable(Connection2 connection, String name, boolean ignoreCase) throws MetadataException
    {
        return findTable(connection, connection.getCatalog(), connection.getSchema(), name, ignoreCase, true);
    }

    /** The TableName of the table that the name (its TableName or entity set, in any case) finds; the name itself when none. */
    public static String tableName(Connection2 connection, String name) throws MetadataException
    {
        EntityMetadata table = findTable(connection, connection.getCatalog(), connection.getSchema(), name, true, false);
        return table == null ? name : table.getName();
    }

    /** The input of that name; refused when it is missing or empty. */
    public static String requireInput(MetadataTableWriter writer, String name) throws MetadataException
    {
        String value = writer.getString(name);
        if (StringUtils.isNullOrEmpty(value)) {
            throw ExceptionFactory.create("The input {0} is required.", name);
        }
        return value;
    }

    /** The table whose id (see EntityMetadata.getId) is given; one there must be. */
    public static EntityMetadata lookupEntity(Connection2 connection, String id) throws MetadataException
    {
        return findTable(connection, id, true);
    }

    /**
     * The columns of the table (by its TableName or entity set, in any case) in the connection's Dynamics 365 column listing
     * (Dynamics365Config.fetchEntities), in order.
     */
    public static ColumnInfo[] getColumns(Connection2 connection, String table) throws MetadataException
    {
        MetadataTableWriter writer = new MetadataTableWriter(java.util.Map.of("connection", connection));
        new Dynamics365Config(writer).fetchEntities();
        String name = tableName(connection, table);
        ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        for (ColumnProperties column : writer.getRows()) {
            if (StringUtils.equalsIgnoreCase(column.get("TableName"), name)) {
                ArrayList<String> properties = new ArrayList<String>();
                for (String property : column.getNames()) {
                    properties.add(property);
                    properties.add(column.get(property));
                }
                columns.add(new ColumnInfo(columns.size() + 1, connection.getCatalog(), connection.getSchema(), column.get("TableName"),
                        column.get("ColumnName"), Types.VARCHAR, 0, 0, 0, 0, false, true, true, true,
                        column.getBoolean("IsReadOnly", false), column.getBoolean("IsKey", false), false,
                        column.get("Description"), null, properties));
            }
        }
        if (columns.isEmpty()) {
            throw ExceptionFactory.create("Unable to retrieve columns for table [{0}].", table);
        }
        return columns.toArray(new ColumnInfo[0]);
    }

    /**
     * The key values of the table's row that the writer's inputs give: each key column of the table whose name
     * (or internal name) is an input; inputs without a value are left out when <code>skipNulls</code>.
     */
    public static ColumnCollection buildParameters(MetadataTableWriter writer, String table, boolean skipNulls) throws MetadataException
    {
        ColumnCollection keys = new ColumnCollection();
        for (ColumnInfo column : getColumns((Connection2) writer.getObject("connection"), table)) {
            String name = StringUtils.defaultIfEmpty(column.getProperty("other:internalcolumnname"), column.getName());
            String value = writer.getString(column.getName()) != null ? writer.getString(column.getName()) : writer.getString(name);
            if (column.isKey() && (value != null || !skipNulls)) {
                keys.put(name, value == null ? "" : value);
            }
        }
        return keys;
    }

    /** The table of that name (in any case, or its entity set) in the connection's table listing; one there must be. */
    public static EntityMetadata getTableSchema(Connection2 connection, String name) throws MetadataException
    {
        return findTable(connection, connection.getCatalog(), connection.getSchema(), name, true, true);
    }

    /**
     * The table a statement works on, with the attributes of its row in the connection's table listing (such as
     * other:TableHref) as its properties; the table as given when the listing has no such table, unless
     * <code>required</code>.
     */
    public static TableName resolveTable(MetadataTableWriter writer, TableName table, boolean required) throws MetadataException
    {
        Connection2 connection = (Connection2) writer.getObject("connection");
        EntityMetadata found = findTable(connection, table.getCatalog(), table.getSchema(), table.getName(), true, required);
        TableName.Builder resolved = TableName.builder(table);
        for (String name : found == null ? new String[0] : found.getAttributeNames()) {
            resolved.setProperty(name, found.getAttribute(name));
        }
        return resolved.build();
    }

    /** The condition of an UPDATE or DELETE (the SELECT that picks its rows by key) as SQL; null when it has none. */
    public static String getCriteria(SqlStatement statement) throws MetadataException
    {
        AbstractTableState filter = toSelect(statement);
        return filter == null || statement instanceof InsertStatement ? null : new TableRenderer().render(new QueryText(filter));
    }

    /**
     * The SELECT a statement takes its rows from: an INSERT's source query (INSERT ... SELECT), an UPDATE's or
     * DELETE's filter query; null when it has none (an INSERT of VALUES).
     */
    public static AbstractTableState toSelect(SqlStatement statement)
    {
        return statement instanceof InsertStatement ? ((InsertStatement) statement).getSourceQuery()
                : statement instanceof UpdateStatement ? ((UpdateStatement) statement).getFilterQuery()
                : statement instanceof DeleteStatement ? ((DeleteStatement) statement).getFilterQuery() : null;
    }

    /** The name of the table (a temporary table of the session) whose rows a statement writes; null for none. */
    public static String getTableName(SqlStatement statement)
    {
        return getOutputName(toSelect(statement));
    }

    /** The name of the table a SELECT reads; null for no SELECT. */
    public static String getOutputName(AbstractTableState select)
    {
        return select == null || select.getTable() == null ? null : select.getTable().getName();
    }

    /** The SQL keyword of the statement kind, e.g. "INSERT". */
    public static String getStatementName(QueryKind kind)
    {
        return kind == null ? QueryKind.UNKNOWN.name() : kind.name();
    }

    /**
     * Parses "name=value;name2='a;b'" pairs. A value in single or double quotes may hold ';', and the quote
     * doubled stands for itself. Names and values are trimmed; parts without '=' are skipped.
     */
    public static Hashtable<String, String> parseProperties(String text)
    {
        Hashtable<String, String> result = new Hashtable<String, String>();
        if (text == null) {
            return result;
        }
        int i = 0;
        int n = text.length();
        while (i < n) {
            int eq = text.indexOf('=', i);
            int semi = text.indexOf(';', i);
            if (eq < 0 || (semi >= 0 && semi < eq)) {
                if (semi < 0) {
                    break;
                }
                i = semi + 1;
                continue;
            }
            String name = text.substring(i, eq).trim();
            i = eq + 1;
            while (i < n && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            StringBuilder value = new StringBuilder();
            if (i < n && (text.charAt(i) == '\'' || text.charAt(i) == '"')) {
                char quote = text.charAt(i++);
                while (i < n) {
                    char c = text.charAt(i++);
                    if (c != quote) {
                        value.append(c);
                    } else if (i < n && text.charAt(i) == quote) {
                        value.append(quote);
                        i++;
                    } else {
                        break;
                    }
                }
                semi = text.indexOf(';', i);
                i = semi < 0 ? n : semi + 1;
            } else {
                semi = text.indexOf(';', i);
                int end = semi < 0 ? n : semi;
                value.append(text.substring(i, end).trim());
                i = end + 1;
            }
            if (name.length() > 0) {
                result.put(name, value.toString());
            }
        }
        return result;
    }

    /** Parses a URL query, "a=1&b=x%20y", into decoded names and values. */
    public static Hashtable<String, String> parseQuery(String query)
    {
        Vector<String> names = new Vector<String>();
        Vector<String> values = new Vector<String>();
        StringUtils.parseQueryString(query, names, values);
        Hashtable<String, String> result = new Hashtable<String, String>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).length() > 0) {
                result.put(names.get(i), values.get(i));
            }
        }
        return result;
    }

    /** Parses custom headers, one "Name: value" a line, into {name, value} pairs; other lines are skipped. */
    public static ArrayList<String[]> parseHeaders(String text)
    {
        ArrayList<String[]> headers = new ArrayList<String[]>();
        if (text == null) {
            return headers;
        }
        for (String line : text.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
            }
        }
        return headers;
    }

    /**
     * Maps a type code to the one it is handled as: national and long character types to CHAR or VARCHAR,
     * long binary to VARBINARY, BIT to BOOLEAN, NCLOB to CLOB. Other codes are returned as they are.
     */
    public static int normalize(int sqlType)
    {
        switch (sqlType) {
            case Types.NCHAR:
                return Types.CHAR;
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
                return Types.VARCHAR;
            case Types.LONGVARBINARY:
                return Types.VARBINARY;
            case Types.BIT:
                return Types.BOOLEAN;
            case Types.NCLOB:
                return Types.CLOB;
            default:
                return sqlType;
        }
    }
}
