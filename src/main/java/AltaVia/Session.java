package AltaVia;

import java.util.Set;
import java.util.TreeSet;

/**
 * The session of a connection: the temporary tables it holds. An open session holds the result info of the last
 * statement as table <code>LastResultInfo</code>.
 */
public class Session {

    private final Set<String> tables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    public boolean containsTable(String name) {
        return tables.contains(name);
    }

    /** Opens the session: its LastResultInfo table is there from now on. */
    public void open() {
        tables.add("LastResultInfo");
    }
}
