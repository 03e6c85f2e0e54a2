package AltaVia;

/**
 * Marker rows that filters hand back in place of a row.
 */
public final class SpecialRows {

    /** The row a filter drops. */
    public static final RowValue SKIPPED = new RowValue(new String[0], new Object[0], null);

    private SpecialRows() {
    }
}
