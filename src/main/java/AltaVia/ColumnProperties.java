package AltaVia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A row of named string values, as an operation reads and writes it. Names are matched in any case. A name
 * may hold several values: "name#2" stands for the second value of "name", and plain "name" for the first.
 */
public class ColumnProperties
{
    /** Names as first written, and values, by lower-case name. */
    private final Map<String, String> names = new LinkedHashMap<String, String>();
    private final Map<String, List<String>> values = new HashMap<String, List<String>>();
    private boolean flag;
    private boolean newColumn;
    private String columnSelector;
    private HashMap<?, ?> metadata;
    private Vector<?> entries;

    /** The value of <code>name</code>, or its n-th value for "name#n"; null when there is none. */
    public String get(String name)
    {
        int mark = indexMark(name);
        if (mark < 0) {
            return getValueAt(name, 0);
        }
        return getValueAt(name.substring(0, mark), Integer.parseInt(name.substring(mark + 1)) - 1);
    }

    /** The value of <code>name</code> as a boolean (see StringUtils.parseBoolean); <code>defaultValue</code> when it is not one. */
    public boolean getBoolean(String name, boolean defaultValue)
    {
        return StringUtils.parseBoolean(get(name), defaultValue);
    }

    /** The value of <code>name</code> at the 0-based <code>index</code>, or null. */
    public String getValueAt(String name, int index)
    {
        List<String> list = values.get(name.toLowerCase());
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    /** Sets <code>name</code> to the one value given, or sets its n-th value for "name#n". */
    public void set(String name, String value)
    {
        int mark = indexMark(name);
        String base = mark < 0 ? name : name.substring(0, mark);
        String key = base.toLowerCase();
        List<String> list = values.get(key);
        if (list == null) {
            names.put(key, base);
            values.put(key, list = new ArrayList<String>());
        }
        if (mark < 0) {
            list.clear();
            list.add(value);
            return;
        }
        int index = Integer.parseInt(name.substring(mark + 1)) - 1;
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    /** Sets the value of <code>name</code> at the 0-based <code>index</code>; an index past the end adds a value. */
    public void setAt(String name, String value, int index)
    {
        set(name + "#" + (index + 1), value);
    }

    /** The number of values <code>name</code> holds. */
    public int getCount(String name)
    {
        List<String> list = values.get(name.toLowerCase());
        return list == null ? 0 : list.size();
    }

    /** The names set, as first written. */
    public String[] getNames()
    {
        return names.values().toArray(new String[0]);
    }

    public void remove(String name)
    {
        names.remove(name.toLowerCase());
        values.remove(name.toLowerCase());
    }

    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    /** Marks the row as a column being added. */
    public void setNewColumn(boolean newColumn)
    {
        this.newColumn = newColumn;
    }

    /** Which fields of the row are written out: "*" for all. */
    public void setColumnSelector(String columnSelector)
    {
        this.columnSelector = columnSelector;
    }

    public void setMetadata(HashMap<?, ?> metadata)
    {
        this.metadata = metadata;
    }

    public void setEntries(Vector<?> entries)
    {
        this.entries = entries;
    }

    /** The position of the "#n" suffix (n from 1) that picks one value, or -1 when the name has none. */
    private static int indexMark(String name)
    {
        int mark = name.lastIndexOf('#');
        String n = mark < 0 ? "" : name.substring(mark + 1);
        return n.matches("[0-9]{1,9}") && Integer.parseInt(n) > 0 ? mark : -1;
    }
}
