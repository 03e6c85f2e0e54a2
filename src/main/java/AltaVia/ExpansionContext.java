package AltaVia;

import java.util.Set;
import java.util.TreeSet;

/**
 * What a column expansion works with: the tables whose wildcards are kept as they are.
 */
public class ExpansionContext {

    final Set<String> excludedTables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    /** Keeps the wildcards over the named table. */
    public void exclude(String tableName) {
        excludedTables.add(tableName);
    }
}
