package AltaVia;

/**
 * Which columns a merge matches rows on.
 */
public final class MergeKeys {
    private MergeKeys() {
    }

    /** True for a column of the table's primary key. */
    public static boolean isKeyColumn(ColumnInfo column, AlterOptions options) {
        return column.isKey();
    }
}
