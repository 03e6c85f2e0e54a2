package AltaVia;

/**
 * A cursor over the rows of a table or a query result.
 */
public interface TableSpec {

    boolean isOpen() throws Exception;

    /** Moves to the next row; false when there is none. */
    boolean next() throws Exception;

    /** Moves back before the first row. */
    void reset() throws Exception;

    ColumnInfo[] getColumns() throws Exception;

    /** The value of a column (0-based) of the current row. */
    Object getObject(int column) throws Exception;

    /** The value of a column (0-based) of the current row, converted to the given java.sql.Types code. */
    Object getObjectRange(int column, int sqlType) throws Exception;

    default boolean isNullAt(int column) throws Exception {
        return getObject(column) == null;
    }

    /** The number of columns; 0 when they cannot be read. */
    default int getColumnCount() {
        try {
            return getColumns().length;
        } catch (Exception e) {
            return 0;
        }
    }

    int getRowCount();

    int getCursorPosition() throws Exception;

    /** Hands the cursor the monitor of the statement it reads the results of. */
    void setMonitor(StatementMonitor monitor);

    default void close() throws Exception {
    }
}
