package AltaVia;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Reads the key values that a reference to a row of a table gives, such as the key segment of an OData resource
 * path: a subclass reads its syntax through the hooks, this template matches the names it reads to the table's
 * columns.
 */
abstract class AbstractKeyParser
    {
    /** The name under which a reference gives a single value without naming its key. */
    protected static final String UNNAMED_KEY = "##value";

    private final TableSpec table;
    /** The names of the table's columns, in order. */
    private final Vector<String> columns = new Vector<String>();

    /**
     * @param table the table whose columns the reference names.
     * @param ctx query context.
     * @param opt parser settings.
     */
    protected AbstractKeyParser(TableSpec table, int ctx, ParserContext opt) throws Exception
        {
        this.table = table;
        }

    /**
     * The key values that the reference to the table gives, by column name; empty when it names the table's whole
     * collection. A single unnamed value is the first key column's (ColumnInfo.isKey; "$" when the table marks none).
     *
     * @throws MetadataException when the reference names a column the table does not have, or gives no value.
     */
    public Hashtable<String, String> parse(String input, String tableName) throws Exception
        {
        reset(true);
        boolean[] kind = initialize(input, tableName);
        columns.clear();
        String firstKey = "";
        // column -> {position, number of values}
        Hashtable<String, int[]> keyTable = new Hashtable<String, int[]>();
        for(ColumnInfo column : table.getColumns())
            {
            columns.add(column.getName());
            firstKey = firstKey.isEmpty() && column.isKey() ? column.getName() : firstKey;
            if(matchesAt(column.getName(), columns.size()))
                {
                keyTable.put(column.getName(), new int[] {columns.size(), 1});
                }
            }
        for(int i = 0; i < count(); i++)
            {
            if(resolveAlias(nameAt(i)) == null)
                {
                throw new MetadataException("KeyParser", Messages.format("{0} is not a column of table {1}.", nameAt(i), tableName));
                }
            }
        if(!kind[0] && kind[1])
            {
            addDefault(firstKey, keyTable);
            }
        Hashtable<String, String> values = new Hashtable<String, String>();
        for(Map.Entry<String, int[]> key : keyTable.entrySet())
            {
            String value = extractValue(kind[1] ? UNNAMED_KEY : buildKeyName(key.getKey(), key.getValue()[0] - 1, kind[0]));
            if(value == null)
                {
                throw new MetadataException("KeyParser", Messages.format("The reference {0} gives no key value of table {1}.", input, tableName));
                }
            values.put(normalizeName(key.getKey()), value);
            }
        reset(false);
        return values;
        }

    /** The name under which the reference gives the column item, the index-th (0-based); none in a collection. */
    protected String buildKeyName(String item, int index, boolean isCollection)
        {
        return isCollection ? null : item;
        }

    /** The column of the table that the name stands for, in any case; null when it is none. */
    protected String resolveAlias(String item)
        {
        for(String column : columns)
            {
            if(column.equalsIgnoreCase(item))
                {
                return column;
                }
            }
        return null;
        }

    /** The name a key value is returned under. */
    protected abstract String normalizeName(String name);

    /** Forgets the reference read; a full reset forgets the reader too. */
    protected abstract void reset(boolean fullReset) throws Exception;

    /** Whether the reference gives a value for the column item, the position-th (1-based) of the table. */
    protected abstract boolean matchesAt(String item, int position);

    /** The value of the named key, or null when the reference gives none. */
    protected abstract String extractValue(String key) throws Exception;

    /** The number of keys the reference names. */
    protected abstract int count();

    protected abstract String nameAt(int i);

    /** Starts reading the reference to the table: {whether it names the collection, whether it names no key}. */
    protected abstract boolean[] initialize(String input, String tableName);

    /** Gives a single unnamed value to the key column keyName ("" when there is none): position 1, one value. */
    protected abstract void addDefault(String keyName, Hashtable<String, int[]> keyTable);
    }
