package AltaVia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a connection's last result, kept by key, with the columns of that result.
 */
public class ResultTable
{
    /** The key of the rows a statement writes. */
    public static final String DEFAULT_KEY = "default";

    private final Map<String, RowWriter> results = new HashMap<String, RowWriter>();
    private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

    public boolean hasKey(String key)
    {
        return results.containsKey(key);
    }

    public void removeKey(String key)
    {
        results.remove(key);
    }

    /** Forgets the columns of the last result. */
    public void reset()
    {
        columns.clear();
    }

    /** The writer of the rows kept under the default key; it is made with the first call. */
    public RowWriter getWriter()
    {
        return results.computeIfAbsent(DEFAULT_KEY, key -> new RowWriter());
    }

    /** The columns of the result: the list itself, which callers add to. */
    public List<ColumnInfo> getColumns()
    {
        return columns;
    }
}
