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
