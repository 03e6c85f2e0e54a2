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
public class Session {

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
