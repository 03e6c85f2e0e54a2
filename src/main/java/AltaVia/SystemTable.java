package AltaVia;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;

/**
 * A table of the driver's own (sys_tables, sys_connection_props...): its columns, set by defineColumns, and its rows,
 * given by getRows for the query that reads it.
 */
abstract class SystemTable {

    private final String name;
    protected ColumnInfo[] columns;
    protected ConnectionContext context;

    protected SystemTable(String name) {
        this.name = name;
    }

    /** The other names the table is known by. */
    public String[] getTableNames() {
        return new String[0];
    }

    public void setContext(ConnectionContext context) {
        this.context = context;
    }

    /** Readies the table: defines its columns. */
    public void initialize() throws Exception {
        defineColumns();
    }

    /** Sets the columns (a table sets them, then calls this); a table without columns is refused. */
    public void defineColumns() throws Exception {
        if (columns == null || columns.length == 0) {
            throw ExceptionFactory.create(ErrorCategory.CORE, "The table [{0}] defines no columns.", name);
        }
    }

    /**
     * The rows for a query of the session that reads the table; the query's WHERE (table), or the filter when one is
     * given, narrows them.
     */
    public abstract List<ColumnProperties> getRows(Session session, LogLevel logLevel, AbstractTableState table, FilterSet filter) throws Exception;

    protected ColumnInfo stringColumn(int position, String column, int size) {
        return column(position, column, Types.VARCHAR, size);
    }

    protected ColumnInfo booleanColumn(int position, String column) {
        return column(position, column, Types.BOOLEAN, 1);
    }

    protected ColumnInfo intColumn(int position, String column) {
        return column(position, column, Types.INTEGER, 10);
    }

    /** A column that only takes a value from the query's WHERE, such as the platform the rows are for. */
    protected ColumnInfo inputColumn(int position, String column, int size) {
        ColumnInfo input = stringColumn(position, column, size);
        input.hidden = true;
        return input;
    }

    private ColumnInfo column(int position, String column, int type, int size) {
        return new ColumnInfo(position + 1, null, null, name, column, type, 0, size, size, 0, false, false, true, true,
                true, false, false, null, null, null);
    }

    /** A row of the given column names and values: name, value, name, value... */
    protected static ColumnProperties row(String... namesAndValues) {
        ColumnProperties row = RowFactory.newRow();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            row.set(namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    /** The columns of the given names, in their order; all of them when names is null. */
    protected static ColumnInfo[] getSelectedColumns(ColumnInfo[] columns, List<String> names) {
        if (names == null) {
            return columns;
        }
        return java.util.Arrays.stream(columns).filter(c -> names.stream().anyMatch(n -> n.equalsIgnoreCase(c.getName())))
                .toArray(ColumnInfo[]::new);
    }

    /** The position of each column, by name. */
    protected static HashMap<String, Integer> buildColumnMap(ColumnInfo[] columns) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < columns.length; i++) {
            map.put(columns[i].getName(), i);
        }
        return map;
    }

    /** The value the query requires of the column (column = value), or null when it requires none. */
    protected static String getFilterValue(AbstractTableState table, String column, FilterSet filter) {
        String[] values = getFilterValues(table, column, filter);
        return values == null ? null : values[0];
    }

    /** The values the query allows for the column, or null when it does not narrow it. */
    protected static String[] getFilterValues(AbstractTableState table, String column, FilterSet filter) {
        return (filter != null ? filter : FilterSet.of(table)).getValues(column);
    }
}
