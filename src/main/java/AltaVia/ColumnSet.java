package AltaVia;

/**
 * The columns of a table as a metadata cache keeps them; each read gets its own array.
 */
class ColumnSet {

    private final ColumnInfo[] columns;

    ColumnSet(ColumnInfo[] columns) {
        this.columns = columns.clone();
    }

    ColumnInfo[] toArray() {
        return columns.clone();
    }

    /** The column of that name, in any case; null when there is none. */
    ColumnInfo find(String name) {
        for (ColumnInfo column : columns) {
            if (column.getName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        return null;
    }
}
