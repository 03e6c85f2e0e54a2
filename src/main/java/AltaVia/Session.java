package AltaVia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The session of a connection: the temporary tables it holds in memory (LOADMEMORY fills them), the statements it
 * ran, and whether its statements are only described. An open session holds the result info of the last statement
 * as table <code>LastResultInfo</code>.
 */
public class Session implements SqlSession {

    private final Connection2 connection;
    private final Map<String, List<ColumnProperties>> tables = new TreeMap<String, List<ColumnProperties>>(String.CASE_INSENSITIVE_ORDER);
    private final List<ColumnProperties> history = new ArrayList<ColumnProperties>();
    private boolean describeOnly;
    private Long lastIdentity;

    public Session(Connection2 connection) {
        this.connection = connection;
    }

    /** The session's connection; one to write with (forWrite) must be open and not read-only. */
    public Connection2 getConnection(boolean forWrite) throws MetadataException {
        if (forWrite) {
            connection.requireOperation("write", "session");
        }
        return connection;
    }

    public boolean containsTable(String name) {
        return tables.containsKey(name);
    }

    /** The rows of the temporary table, or null when the session has no such table. */
    public List<ColumnProperties> getTable(String name) {
        return tables.get(name);
    }

    /** A cursor over the rows of the temporary table; the session must hold it. */
    public Reader openReader(TableName table) throws MetadataException {
        return new Reader(requireTable(table.getName()));
    }

    /** The rows of <code>SELECT * | column [AS alias], ... FROM table</code> of a temporary table. */
    @Override
    public ListResultSet executeQuery(String sql) throws MetadataException {
        SqlTokenizer tokens = new SqlTokenizer(sql);
        SelectNode select = StatementParser.parseSelect(tokens, null);
        if (!tokens.peek().isEnd()) {
            throw tokens.createError(Messages.format("{0} is not expected here.", tokens.peek().text));
        }
        List<ColumnProperties> table = requireTable(select.getTableName());
        List<String> names = new ArrayList<String>();
        List<String> sources = new ArrayList<String>();
        for (Expression column : select.getColumns()) {
            if (column instanceof WildcardColumn) {
                for (ColumnProperties row : table) {
                    for (String name : row.getNames()) {
                        if (!names.contains(name)) {
                            names.add(name);
                            sources.add(name);
                        }
                    }
                }
            } else {
                names.add(column.hasAlias() ? column.getAlias() : column.getName());
                sources.add(column.getName());
            }
        }
        List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
        for (ColumnProperties row : table) {
            ColumnProperties projected = new ColumnProperties();
            for (int i = 0; i < names.size(); i++) {
                projected.set(names.get(i), row.get(sources.get(i)));
            }
            rows.add(projected);
        }
        ColumnInfo[] columns = new ColumnInfo[names.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new ColumnInfo(i + 1, "", "", select.getTableName(), names.get(i), java.sql.Types.VARCHAR, 0, 0, 0, 0,
                    false, false, false, true, true, false, false, null, null, null);
        }
        return new ListResultSet(this, rows, columns);
    }

    /** Drops the temporary table, if the session holds it. */
    public void dropTable(String name) {
        tables.remove(name);
    }

    private List<ColumnProperties> requireTable(String name) throws MetadataException {
        List<ColumnProperties> table = tables.get(name);
        if (table == null) {
            throw ExceptionFactory.create(ErrorCategory.SQL, "The table [{0}] is not in memory.", name);
        }
        return table;
    }

    /** Makes the temporary table anew, empty. */
    public void createTable(String name) {
        tables.put(name, new ArrayList<ColumnProperties>());
    }

    /** The names of the temporary tables. */
    public List<String> getTableNames() {
        return new ArrayList<String>(tables.keySet());
    }

    /** Opens the session: its LastResultInfo table is there from now on. */
    public void open() {
        if (!containsTable("LastResultInfo")) {
            createTable("LastResultInfo");
        }
    }

    /** True when the statements are only described: their result columns are given, nothing is run. */
    public boolean isDescribeOnly() {
        return describeOnly;
    }

    public void setDescribeOnly(boolean describeOnly) {
        this.describeOnly = describeOnly;
    }

    /** Notes a statement the session ran: its command, the rows it affected and the milliseconds it took. */
    void addHistory(String command, int rows, long millis) {
        ColumnProperties entry = new ColumnProperties();
        entry.set("Statement", command);
        entry.set("Rows", String.valueOf(rows));
        entry.set("Milliseconds", String.valueOf(millis));
        history.add(entry);
    }

    /** The statements the session ran, oldest first. */
    public List<ColumnProperties> getHistory() {
        return history;
    }

    /** The identity of the row last inserted into a temporary table (its number in the table), or null. */
    public Long getLastIdentity() {
        return lastIdentity;
    }

    void setLastIdentity(Long lastIdentity) {
        this.lastIdentity = lastIdentity;
    }
}
