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
}
