package AltaVia;

import java.util.List;

/**
 * A cursor over rows held in a list: each row gives the value of a column by the column's name.
 */
public class ListResultSet implements TableSpec {

    private final List<ColumnProperties> rows;
    private final ColumnInfo[] columns;
    private int position = -1;

    /** The rows read from the source (a connection or command, or null), with the columns given. */
    public ListResultSet(Object source, List<ColumnProperties> rows, ColumnInfo[] columns) {
        this.rows = rows;
        this.columns = columns;
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public boolean next() {
        if (position < rows.size()) {
            position++;
        }
        return position < rows.size();
    }

    @Override
    public void reset() {
        position = -1;
    }

    @Override
    public ColumnInfo[] getColumns() {
        return columns;
    }

    @Override
    public Object getObject(int column) throws Exception {
        if (position < 0 || position >= rows.size()) {
            throw ExceptionFactory.create(ErrorCategory.CORE, "The cursor is not on a row.");
        }
        return rows.get(position).get(columns[column].getName());
    }

    @Override
    public Object getObjectRange(int column, int sqlType) throws Exception {
        Object value = getObject(column);
        return ValueFormatter.DEFAULT.create().convert(value, sqlType, 0);
    }

    /** The (0-based) position of the column of that name (any case); -1 when there is none. */
    public int findColumn(String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The value of a column (0-based) of the current row; null when the cursor is on no row or there is no such column. */
    public String getString(int column) {
        return position < 0 || position >= rows.size() || column < 0 || column >= columns.length ? null
                : rows.get(position).get(columns[column].getName());
    }

    @Override
    public void close() {
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getCursorPosition() {
        return position;
    }

    @Override
    public void setMonitor(StatementMonitor monitor) {
    }
}
