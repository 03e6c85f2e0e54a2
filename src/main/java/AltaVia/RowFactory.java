package AltaVia;

/**
 * Makes the rows that metadata results are built from.
 */
public final class RowFactory {

    private RowFactory() {
    }

    /** A new, empty row. */
    public static ColumnProperties newRow() {
        return new ColumnProperties();
    }
}
