package AltaVia;

/**
 * A metadata table of fixed rows (such as CHARACTER_SETS) with the columns a client asks for.
 */
abstract class MetadataTable {

    /** What the rows are served for (a connection), or null. */
    protected final Object source;
    protected final ColumnInfo[] columns;

    protected MetadataTable(Object source, ColumnInfo[] columns) {
        this.source = source;
        this.columns = columns;
    }

    /** The rows of the table. */
    public abstract TableSpec buildCharsetResult() throws Exception;
}
